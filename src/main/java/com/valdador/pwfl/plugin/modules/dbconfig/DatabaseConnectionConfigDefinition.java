/*
 * Mutable holder that ties a provider of database connection configurations to an id and to the
 * plugin that registered it. The registry filters, groups and removes definitions by that plugin
 * id.
 */
package com.valdador.pwfl.plugin.modules.dbconfig;

public class DatabaseConnectionConfigDefinition {

    private String pluginId;
    private String id;
    private DatabaseConnectionConfigProvider provider;

    public String getPluginId() {
        return pluginId;
    }

    public String getId() {
        return id;
    }

    public DatabaseConnectionConfigProvider getProvider() {
        return provider;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProvider(DatabaseConnectionConfigProvider provider) {
        this.provider = provider;
    }

}
