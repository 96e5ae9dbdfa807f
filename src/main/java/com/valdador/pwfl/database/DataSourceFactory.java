package com.valdador.pwfl.database;

import com.valdador.pwfl.util.SpringContext;

import javax.sql.DataSource;

/**
 * The system database for code that Spring does not create: the one bound here (a simulation
 * binds its own), else the root context's data source ("dataSource").
 */
public class DataSourceFactory {

	private static volatile DataSource bound;

	public static void bindDataSource(DataSource dataSource) {
		bound = dataSource;
	}

	public static DataSource getDataSource() {
		return bound != null ? bound : (DataSource) SpringContext.getBean("dataSource");
	}
}
