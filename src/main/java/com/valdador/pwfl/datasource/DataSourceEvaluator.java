package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

/**
 * Makes the instance of a declared data source through its registered type.
 */
public interface DataSourceEvaluator {

	DataSourceInstance call(DataSourceDeclaration declaration);
}
