package com.valdador.pwfl.plugin.modules.dbconfig;

/**
 * A database connection that a plugin declares, as its provider hands it in.
 */
public class DatabaseConnectionConfig {
}
