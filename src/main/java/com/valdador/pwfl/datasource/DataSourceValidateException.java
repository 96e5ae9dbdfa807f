package com.valdador.pwfl.datasource;

/**
 * A data source declaration that cannot be stored, with the message that says why.
 */
public class DataSourceValidateException extends RuntimeException {

	public DataSourceValidateException(String message) {
		super(message);
	}
}
