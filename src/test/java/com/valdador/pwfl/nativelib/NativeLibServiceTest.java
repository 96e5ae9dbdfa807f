package com.valdador.pwfl.nativelib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled native library (a test file here) is copied into the home directory, and a copy there is kept. */
class NativeLibServiceTest {

    @Test
    void bundledLibraryIsCopiedIntoTheHomeOnce(@TempDir Path home) throws Exception {
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        NativeLibServiceImpl.importSystemNativeLibs();
        Path copy = home.resolve("nativelibs/mssql-jdbc_auth-12.10.2.x64.dll");
        assertEquals("test library\n", Files.readString(copy));

        Files.writeString(copy, "kept");
        NativeLibServiceImpl.importSystemNativeLibs();
        assertEquals("kept", Files.readString(copy));
    }
}
