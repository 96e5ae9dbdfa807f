/*
 * Mutable holder that ties a plugin id and an id to a DatabaseConnectionConfigProvider; each field
 * stays null until its setter is called.
 */
package com.valdador.pwfl.plugin.modules.dbconfig;

public class DatabaseConnectionConfigDefinition {
	
	private String pluginId;
	private String id;
	private DatabaseConnectionConfigProvider provider;
	
	public String getPluginId() {
		return this.pluginId;
	}
	public String getId() {
		return this.id;
	}
	public DatabaseConnectionConfigProvider getProvider() {
		return this.provider;
	}
	public void setPluginId(final String pluginId) {
		this.pluginId = pluginId;
	}
	public void setId(final String id) {
		this.id = id;
	}
	public void setProvider(final DatabaseConnectionConfigProvider provider) {
		this.provider = provider;
	}
	
	
	
}
