/*
 * Lists the supported databases, each with a JDBC driver class and a template that builds the
 * connection URL from host, port and database name. resolve turns a configuration or JSON string
 * into a type by lowercasing it and checking each constant in declaration order against its
 * lowercased name and its aliases. For example "SQLServer" becomes "sqlserver" and matches the
 * MSSQL alias, "MSSQL" becomes "mssql" and matches the name, and an unknown string throws
 * IllegalStateException.
 */
package com.valdador.pwfl.database;

import static java.lang.String.format;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.valdador.pwfl.config.support.ConfigObjectCreator;

import java.util.Set;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Singular;
import lombok.Value;

@RequiredArgsConstructor
public enum DatabaseType {
	PostgreSQL(Definition.builder()
			.driverClassName("org.postgresql.Driver")
			.urlTemplate(connection -> format("jdbc:postgresql://%s:%s/%s",
					connection.getHost(), connection.getPort(), connection.getName()))
			.build()),
	MSSQL(Definition.builder()
			.alias("sqlserver")
			.driverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
			.urlTemplate(connection -> format("jdbc:sqlserver://%s:%s;databaseName=%s",
					connection.getHost(), connection.getPort(), connection.getName()))
			.build()),
	Oracle(Definition.builder()
			.driverClassName("oracle.jdbc.driver.OracleDriver")
			.urlTemplate(connection -> format("jdbc:oracle:thin:@%s:%s:%s",
					connection.getHost(), connection.getPort(), connection.getName()))
			.build()),
	DB2(Definition.builder()
			.driverClassName("com.ibm.db2.jcc.DB2Driver")
			.urlTemplate(connection -> format("jdbc:db2://%s:%s/%s",
					connection.getHost(), connection.getPort(), connection.getName()))
			.build()),
	DB2AS400(Definition.builder()
			.driverClassName("com.ibm.as400.access.AS400JDBCDriver")
			.urlTemplate(connection -> format("jdbc:as400://%s:%s/%s",
					connection.getHost(), connection.getPort(), connection.getName()))
			.build());

	private final Definition definition;

	public String driverClassName() {
		return this.definition.getDriverClassName();
	}

	public ConnectionUrlTemplate connectionURLTemplate() {
		return this.definition.getUrlTemplate();
	}

	/**
	 * The alias must already be lowercase; aliases are compared exactly, so only lowercase aliases
	 * can match a string passed through resolve.
	 */
	public boolean matches(String alias) {
		return alias.equals(this.name().toLowerCase())
				|| this.definition.getAliases().contains(alias);
	}

	@JsonCreator
	@ConfigObjectCreator
	public static DatabaseType resolve(String name) {
		return Stream.of(values())
				.filter(type -> type.matches(name.toLowerCase()))
				.findFirst()
				.orElseThrow(IllegalStateException::new);
	}

	@Value
	@Builder
	@RequiredArgsConstructor
	static class Definition {
		String driverClassName;
		ConnectionUrlTemplate urlTemplate;
		/**
		 * Singular gives the builder an alias(String) method that adds one entry; a type built
		 * without any alias gets an empty set.
		 */
		@Singular
		Set<String> aliases;
	}
}
