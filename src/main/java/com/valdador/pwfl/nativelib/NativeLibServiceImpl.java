/*
 * Copies a native library bundled on the classpath into a folder under the application home
 * directory, then checks whether the JVM's library path can see that folder.
 * importSystemNativeLibs drives the work: it creates the folder, has loadFromClassPath copy the
 * file there, and inspects java.library.path. Both methods find the folder through
 * getNativeLibsFolder. Problems with the library path are only logged as warnings and the property
 * is never changed, so loading can still fail later.
 */
package com.valdador.pwfl.nativelib;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NativeLibServiceImpl implements NativeLibService {

    private static final Logger log =
            LoggerFactory.getLogger(NativeLibServiceImpl.class);
  
    private static final String NATIVE_LIBS_CLASSPATH_FOLDER = "nativelibs";    
    private static final String NATIVE_LIBS_HOME_FOLDER = "nativelibs";

    
    /**
     * Mssql auth file.
     */
    private static final String MSSQL_JDBC_AUTH_FILE_NAME =
            "mssql-jdbc_auth-12.10.2.x64.dll";
    
    
    /**
     * The folder must exist before the copy, because Files.copy does not create missing parent
     * directories.
     */
    public static void importSystemNativeLibs() throws IOException {
        Path targetNativeLibsFolder = getNativeLibsFolder();
        Files.createDirectories(targetNativeLibsFolder);
        loadFromClassPath(MSSQL_JDBC_AUTH_FILE_NAME, false);
        
        final String javaLibraryPath = System.getProperty("java.library.path");
        if (javaLibraryPath == null) {
            log.warn("Property [java.library.path] is null");
            log.warn("Native libraries may not work correctly");
            return;
        }

        // Matching is by exact string, so the token must equal the absolute folder path; on Unix
        // "/usr/lib:/home/x/nativelibs" splits on ":" and matches only if the folder is exactly
        // "/home/x/nativelibs".
        List<String> javaLibraryPathTokens = Arrays.asList(javaLibraryPath.split(File.pathSeparator));
        if (!javaLibraryPathTokens.contains(targetNativeLibsFolder.toString())) {
            log.warn("Property [java.library.path] does not contain " +
                    "native libs folder [{}]", targetNativeLibsFolder);
            log.warn("Native libraries may not work correctly");
        }        
    }

    private static void loadFromClassPath(String libFilename, boolean override)
            throws IOException {
        ClassLoader classLoader = NativeLibServiceImpl.class.getClassLoader();
        try (InputStream inputStream = classLoader
                .getResourceAsStream(NATIVE_LIBS_CLASSPATH_FOLDER + "/" + libFilename)) {

            if (inputStream == null) {
                throw new IllegalStateException(String
                        .format("Could not find library [%s/%s] in classpath",
                                NATIVE_LIBS_CLASSPATH_FOLDER, libFilename));
            }

            // Copy file from classpath to native libs folder
            Path targetPath = getNativeLibsFolder().resolve(libFilename);
            // When override is false, a file that is already present is left as it is, even if the
            // bundled copy differs.
            if (Files.notExists(targetPath) || override) {
                log.info("Copying native lib [{}] into [{}]", libFilename,
                        targetPath);
                Files.copy(inputStream, targetPath);
            }
        }
    }

    /**
     * The path is made absolute so that it can be compared with the entries of java.library.path.
     */
    private static Path getNativeLibsFolder() {
        return HomeDirectory.getInstance()
                .path(NATIVE_LIBS_HOME_FOLDER)
                .toAbsolutePath();
    }
}
