/*
 * Builds HikariCP connection pools from the database configuration. Each public factory method
 * names its pool through ConfigOverrides; createConfigWithConnection then adds the driver,
 * credentials and JDBC URL from the connection section on top of the shared pool settings from
 * createBaseConfig. create skips the connection step and wraps a caller-supplied DataSource
 * instead, reusing the system pool name. The system pool is returned as a
 * PlusWorkflowHikariDataSource, while the xpdl, plugin and wrapping pools are plain
 * HikariDataSource instances.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Optional;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

public class ConnectionPoolFactory {

	private static final String SYSTEM_POOL_NAME = "PlusWorkflow system";
	private static final String XPDL_POOL_NAME = "PlusWorkflow xpdl";
	private static final String PLUGIN_POOL_NAME = "PlusWorkflow plugin";

	public static DataSource createSystemDataSource(DatabaseConfig dbConfig) {
		ConfigOverrides systemConfigOverrides = ConfigOverrides.builder()
				.poolName(SYSTEM_POOL_NAME)
				.build();

		HikariConfig config = createConfigWithConnection(dbConfig, systemConfigOverrides);

		return new PlusWorkflowHikariDataSource(config);
	}

	public static DataSource createXpdlDataSource(DatabaseConfig dbConfig) {
		// The xpdl pool is the only one here that overrides the configured size, capping the pool
		// at one connection whatever the pool section says.
		ConfigOverrides xpdlConfigOverrides = ConfigOverrides.builder()
				.poolName(XPDL_POOL_NAME)
				.poolSize(1)
				.build();

		HikariConfig config = createConfigWithConnection(dbConfig, xpdlConfigOverrides);

		return new HikariDataSource(config);
	}

	public static DataSource createPluginDataSource(DatabaseConfig dbConfig) {
		ConfigOverrides pluginConfigOverrides = ConfigOverrides.builder()
				.poolName(PLUGIN_POOL_NAME)
				.build();

		HikariConfig config = createConfigWithConnection(dbConfig, pluginConfigOverrides);

		return new HikariDataSource(config);
	}

	public static DataSource create(DatabaseConfig.Pool poolConfig, DataSource dataSource) {
		ConfigOverrides systemConfigOverrides = ConfigOverrides.builder()
				.poolName(SYSTEM_POOL_NAME)
				.build();

		HikariConfig config = createBaseConfig(poolConfig, systemConfigOverrides);
		// With a DataSource set, Hikari draws its connections from it, so no driver class, URL or
		// credentials are configured on this pool.
		config.setDataSource(dataSource);

		return new HikariDataSource(config);
	}

	private static HikariConfig createConfigWithConnection(
			DatabaseConfig dbConfig,
			ConfigOverrides configOverrides) {
		DatabaseConfig.Connection connection = dbConfig.connection();
		DatabaseType type = connection.getType();

		// Pool settings go first and connection settings are layered on top; the driver class
		// comes from the DatabaseType of the connection.
		HikariConfig config = createBaseConfig(dbConfig.pool(), configOverrides);
		config.setDriverClassName(type.driverClassName());
		config.setUsername(connection.getUsername());
		config.setPassword(connection.getPassword());
		config.setJdbcUrl(connection.getConnectionUrl());
		return config;
	}

	private static HikariConfig createBaseConfig(DatabaseConfig.Pool poolConfig, ConfigOverrides configOverrides) {
		HikariConfig pool = new HikariConfig();
		pool.setConnectionTimeout(poolConfig.getConnectionTimeout().intValue());
		// A non-null override wins over the configured size: with a configured size of 10, the
		// xpdl pool gets 1 and the system and plugin pools get 10.
		pool.setMaximumPoolSize(Optional.ofNullable(configOverrides.getPoolSize())
				.orElse(poolConfig.getSize()));
		pool.setMinimumIdle(poolConfig.getIdle());
		pool.setConnectionInitSql(poolConfig.getConnectionInitSql());
		pool.setPoolName(configOverrides.getPoolName());
		pool.setLeakDetectionThreshold(poolConfig.getLeakDetectionThreshold().intValue());
		return pool;
	}

	@Builder
	@Getter
	@AllArgsConstructor
	private static class ConfigOverrides {
		/**
		 * Lombok's NonNull makes the generated constructor, and so build(), throw
		 * NullPointerException when the pool name is null.
		 */
		@NonNull
		private String poolName;
		/**
		 * Left null by callers that keep the configured pool size.
		 */
		private Integer poolSize;
	}
}
