package com.valdador.pwfl.datasource;

/**
 * A temporary data source's UUID that is unknown, removed or expired.
 */
public class DataSourceCacheExpiredException extends RuntimeException {

	public DataSourceCacheExpiredException(String uuid) {
		super("Data source cache expired: " + uuid);
	}
}
