package org.enhydra.dods;

import java.util.Properties;

import com.lutris.appserver.server.sql.DatabaseManager;

/** Stand-in for the workflow engine's data layer: the database manager that the engine was configured with. */
public class DODS {

    private static DatabaseManager databaseManager = new DatabaseManager(new Properties());

    public static void configure(Properties properties) {
        databaseManager = new DatabaseManager(properties);
    }

    public static DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
