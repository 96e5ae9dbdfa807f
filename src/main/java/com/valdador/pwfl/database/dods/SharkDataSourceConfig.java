package com.valdador.pwfl.database.dods;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabasePropertiesResolver;
import com.valdador.pwfl.config.home.HomeDirectory;

/**
 * The settings of the system's database that the engine's data layer connects with, as the home
 * directory's configuration gives them.
 */
public final class SharkDataSourceConfig {

	private SharkDataSourceConfig() {
	}

	public static DatabaseConfig getDatabaseConfig() {
		return DatabasePropertiesResolver.resolve(HomeDirectory.getInstance()).getDatabaseConfig();
	}
}
