package com.valdador.pwfl.dbconfig;

import com.valdador.pwfl.plugin.modules.dbconfig.DatabaseConnectionConfig;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The database connections that one definition of a plugin declares, under the plugin's and the
 * definition's ids.
 */
@Getter
@Setter
public class DatabaseConnectionConfigEntry {

    private String pluginId;
    private String id;
    private List<DatabaseConnectionConfig> configs;
}
