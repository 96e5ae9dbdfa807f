/*
 * Builds an immutable configuration from a home directory. The database properties come from the
 * strategy resolver, and the logs directory comes from a classpath properties file loaded through
 * the servlet context's class loader. When that file gives no value, it falls back to a "logs"
 * directory created beside the home. The constructor is private, so read is the only way to obtain
 * an instance.
 */
package com.valdador.pwfl.config;

import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.DatabasePropertiesResolver;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Config {

    private static final Logger log = LoggerFactory.getLogger(Config.class);

    public static final String LOGS_DIRECTORY_PROPERTY = "plusworkflow.logs";
    private static final String PROPERTIES_FILE_NAME = "plusworkflow-home.properties";

    HomeDirectory homeDirectory;
    DatabaseProperties databaseProperties;
    Path logsDirectory;

    public static Config read(HomeDirectory homeDirectory) throws IOException {
        DatabaseProperties config = DatabasePropertiesResolver.resolve(homeDirectory);
        return new Config(homeDirectory, config, resolveLogsDir(homeDirectory));
    }

    /**
     * Any exception raised while reading the file is logged as a warning and treated as no value.
     * A blank or absent value falls back to the created directory. Backslashes become forward
     * slashes before Paths.get, so "C:\logs\pw" becomes "C:/logs/pw".
     */
    private static Path resolveLogsDir(HomeDirectory homeDirectory) throws IOException {
        String logsDir = null;
        try {
            Properties properties = readHomePropertiesFile();
            if (properties.getProperty(LOGS_DIRECTORY_PROPERTY) != null) {
                logsDir = properties.getProperty(LOGS_DIRECTORY_PROPERTY);
            }
        } catch (Exception e) {
            log.warn("Failed to resolve the log directory using the " + PROPERTIES_FILE_NAME + " file: " + e);
        }
        logsDir = StringUtils.isBlank(logsDir) ? homeDirectory.createInParentDirectory("logs").toString() : logsDir;
        return Paths.get(logsDir.replace("\\", "/"));
    }

    private static Properties readHomePropertiesFile() throws IOException {
        Properties properties = new Properties();
        ClassLoader classLoader = SystemContext.get().getServletContext().getClassLoader();
        // A missing resource gives a null stream, which try-with-resources skips closing, so an
        // empty Properties is returned.
        try (InputStream stream = classLoader.getResourceAsStream(PROPERTIES_FILE_NAME)) {
            if (stream != null) {
                properties.load(stream);
            }
        }
        return properties;
    }
}
