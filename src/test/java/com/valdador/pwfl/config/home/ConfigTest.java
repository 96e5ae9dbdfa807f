/*
 * Checks how Config.read builds the configuration from a home directory that the default strategy
 * resolves to root/system under a temporary root. With no properties file, reading creates
 * system/config/db.properties and takes the connection and pool from defaults. With a partial
 * file, its values are kept, and the missing keys are added and saved back.
 */
package com.valdador.pwfl.config.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DatabaseType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    /**
     * JUnit gives each test its own empty directory here, so the first test starts with no
     * properties file at all.
     */
    @TempDir
    Path root;

    @Test
    void readsTheDatabaseOfANewHomeFromTheDefaults() throws Exception {
        HomeDirectory home = HomeDirectoryStrategy.DEFAULT.resolved(root.resolve("system")).getHomeDirectory();

        Config config = Config.read(home);

        DatabaseConfig.Connection connection = config.getDatabaseProperties().getDatabaseConfig().connection();
        assertEquals("jdbc:postgresql://127.0.0.1:5432/test", connection.getConnectionUrl());
        assertEquals(10, config.getDatabaseProperties().getDatabaseConfig().pool().getSize());
        assertTrue(Files.exists(root.resolve("system/config/db.properties")));
        // The logs directory is expected beside the home, not inside it: a home of root/system
        // gives root/logs once the path is normalized.
        assertEquals(root.resolve("logs"), config.getLogsDirectory().normalize());
    }

    @Test
    void keepsAnExistingFileAndFillsInTheKeysItLacks() throws Exception {
        Path file = root.resolve("system/config/db.properties");
        Files.createDirectories(file.getParent());
        // Only connection keys are written and no pool keys, so the read must keep these four
        // values and still add pool.size to the saved file.
        Files.writeString(file, "connection.type=sqlserver\nconnection.host=db.local\nconnection.port=1433\nconnection.name=pw\n");
        HomeDirectory home = HomeDirectoryStrategy.DEFAULT.resolved(root.resolve("system")).getHomeDirectory();

        DatabaseConfig.Connection connection = Config.read(home).getDatabaseProperties().getDatabaseConfig().connection();

        assertEquals(DatabaseType.MSSQL, connection.getType());
        assertEquals("jdbc:sqlserver://db.local:1433;databaseName=pw", connection.getConnectionUrl());
        String saved = Files.readString(file);
        // Either spacing is accepted, so the way the rewritten file formats its key-value pairs is
        // left open.
        assertTrue(saved.contains("connection.host = db.local") || saved.contains("connection.host=db.local"), saved);
        assertTrue(saved.contains("pool.size"), saved);
    }
}
