/*
 * Supplies the database configuration produced by a resolution strategy.
 */
package com.valdador.pwfl.config.database;

public interface DatabaseProperties {
    DatabaseConfig getDatabaseConfig();
}
