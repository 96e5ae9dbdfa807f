package com.valdador.pwfl.database;

import com.valdador.pwfl.config.database.DatabaseConfig;

/**
 * Makes the JDBC address of a database of one type from the settings of the connection.
 */
@FunctionalInterface
public interface ConnectionUrlTemplate {

    String create(DatabaseConfig.Connection connection);
}
