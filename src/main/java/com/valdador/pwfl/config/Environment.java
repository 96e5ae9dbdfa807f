/*
 * Publishes a Config as JVM system properties so later code can read them through get. user.home,
 * user.dir and plusworkflow.home all point at the home location, java.io.tmpdir at a "temp"
 * directory created beside it, and log.directory at the logs directory. It also logs the database
 * connection without its password. When the connection type has a driver class, it exposes that
 * class as connection.db.type. setupEnvironment must run before code that reads these properties.
 */
package com.valdador.pwfl.config;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DatabaseType;

import java.nio.file.Path;
import java.util.Optional;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Environment {

    private static final Logger log = LoggerFactory.getLogger(Environment.class);

    /**
     * Lets checked exceptions from the home directory calls propagate without being declared.
     */
    @SneakyThrows
    public static void setupEnvironment(Config config) {
        HomeDirectory home = config.getHomeDirectory();
        setEnvProperty("user.home", home.getLocation());
        log.info("Home directory: " + home.getLocation());
        setEnvProperty("user.dir", home.getLocation());
        setEnvProperty("java.io.tmpdir", home.createInParentDirectory("temp"));
        setEnvProperty("log.directory", config.getLogsDirectory());
        log.info("Log directory: {}", config.getLogsDirectory());
        setEnvProperty("plusworkflow.home", home.getLocation());
        System.setProperty("org.jboss.logging.provider", "slf4j");
        logDatabaseConnection(config);
        DatabaseType dbType = getDbType(config);
        // The property is set only when both the connection type and its driver class name are
        // non-null.
        if(dbType != null && dbType.driverClassName() != null)
            System.setProperty("connection.db.type", dbType.driverClassName());
    }

    private static void logDatabaseConnection(Config config) {
        String connection = config.getDatabaseProperties().getDatabaseConfig().getConnection().toString();
        // Removes each "password=" up to the next comma, plus that comma and one space. For
        // example, "url=x, password=s, user=a" logs as "url=x, user=a".
        log.info(connection.replaceAll("password=[^,]*,? ?", ""));
    }

    private static DatabaseType getDbType(Config config) {
        DatabaseConfig db = config.getDatabaseProperties().getDatabaseConfig();
        return db.getConnection().getType();
    }


    private static void setEnvProperty(String property, Path path) {
        System.setProperty(property, path.toString());
    }

    public static String get(String property) {
        return System.getProperty(property);
    }

    /**
     * The id of this node of a cluster (PWFL_NODE_ID), if one is set.
     */
    public static Optional<String> findNodeId() {
        return EnvironmentVariables.NODE_ID.readString();
    }
}
