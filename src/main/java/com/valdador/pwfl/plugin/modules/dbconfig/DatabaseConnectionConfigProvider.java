package com.valdador.pwfl.plugin.modules.dbconfig;

import java.util.List;

/**
 * What a plugin hands in to declare the database connections that it needs configured.
 */
public interface DatabaseConnectionConfigProvider {

    List<DatabaseConnectionConfig> getDatabaseConnectionConfigs();
}
