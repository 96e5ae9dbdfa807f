package com.valdador.pwfl.database.shark;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.DatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Copies the configured connection settings into the Shark engine properties, using the key names
 * the engine reads.
 */
public class SharkDatabaseProperties {

    public static void init(Properties props, DatabaseConfig config) {
        DatabaseConfig.Connection connection = config.connection();
        DatabaseType type = connection.getType();

        set(props, "DatabaseManager.DB.sharkdb.JdbcDriver", type.driverClassName());
        set(props, "DatabaseManager.DB.sharkdb.Connection.Url", connection.getConnectionUrl());
        set(props, "DatabaseManager.DB.sharkdb.dbName", typeToDbName(type));
        set(props, "DatabaseManager.DB.DatabaseName", connection.getName());
        set(props, "DatabaseManager.ObjectIdColumnName", typeToObjectIdColumn(type));
        set(props, "DatabaseManager.VersionColumnName", typeToVersionColumn(type));
        set(props, "DatabaseManager.DB.sharkdb.Connection.User", connection.getUsername());
        set(props, "DatabaseManager.DB.sharkdb.Connection.Password", connection.getPassword());
    }
    
    /**
     * Only PostgreSQL and MSSQL get a dbName. For any other type the property is removed.
     */
    private static String typeToDbName(DatabaseType type) {
        if (type == DatabaseType.PostgreSQL) {
            return "postgres";
        } else if (type == DatabaseType.MSSQL) {
            return "mssql";
        }
        return null;
    }

    /**
     * MSSQL uses the ObjectId column only if the existing usertable table already has one. DB2
     * gets an id column but no version column.
     */
    private static String typeToObjectIdColumn(DatabaseType type) {
        if (type == DatabaseType.PostgreSQL) {
            return "ObjectId";
        } else if (type == DatabaseType.MSSQL && hasObjectIdColumnName()) {
            return "ObjectId";
        } else if (type == DatabaseType.DB2 || type == DatabaseType.DB2AS400) {
            return "ObjectId";
        } else {
            return null;
        }
    }

    private static String typeToVersionColumn(DatabaseType type) {
        if (type == DatabaseType.PostgreSQL) {
            return "ObjectVersion";
        } else if (type == DatabaseType.MSSQL && hasObjectIdColumnName()) {
            return "ObjectVersion";
        } else {
            return null;
        }
    }
    
    /**
     * Looks for a column named "objectid", ignoring case, in a table named "usertable". Any
     * failure counts as not found.
     */
    private static boolean hasObjectIdColumnName() {
        try (Connection dbConnection = DataSourceFactory.getDataSource().getConnection()) {
            DatabaseMetaData metaData = dbConnection.getMetaData();
            String columnName;
            try (ResultSet resultSet = metaData.getColumns(null, null, "usertable", null)) {
                do {
                    if (!resultSet.next()) {
                        return false;
                    }
                    columnName = resultSet.getString("COLUMN_NAME");
                } while (!"objectid".equalsIgnoreCase(columnName));
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null value removes the key, so no value already in props survives for an unsupported
     * database type.
     */
    private static void set(Properties props, String name, String value) {
        if (value != null) {
            props.setProperty(name, value);
        } else {
            props.remove(name);
        }
    }
}
