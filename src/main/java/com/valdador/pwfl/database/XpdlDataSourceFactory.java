package com.valdador.pwfl.database;

import javax.sql.DataSource;

/**
 * The database of the process packages (XPDL): the one bound here, else the system database,
 * which holds them in this installation.
 */
public class XpdlDataSourceFactory {

	private static volatile DataSource bound;

	public static void bindDataSource(DataSource dataSource) {
		bound = dataSource;
	}

	public static DataSource getDataSource() {
		return bound != null ? bound : DataSourceFactory.getDataSource();
	}
}
