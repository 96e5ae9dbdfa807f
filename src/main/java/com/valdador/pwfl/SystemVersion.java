package com.valdador.pwfl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The version of the running system, as version.properties on the class path gives it.
 */
public class SystemVersion {

    private static final Properties PROPERTIES = read();

    public static String getVersion() {
        return PROPERTIES.getProperty("version");
    }

    /**
     * The version with the build that it came from, e.g. to tell cached scripts of two builds apart.
     */
    public static String getVersionIdentifier() {
        return getVersion() + "-" + PROPERTIES.getProperty("build");
    }

    private static Properties read() {
        Properties properties = new Properties();
        try (InputStream stream = SystemVersion.class.getResourceAsStream("/version.properties")) {
            properties.load(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    private SystemVersion() {
    }
}
