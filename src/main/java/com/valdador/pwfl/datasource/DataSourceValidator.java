package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

/**
 * Checks a declaration of a data source's type before it is stored; refuses with a
 * {@link DataSourceValidateException}.
 */
public interface DataSourceValidator {

	void validate(DataSourceDeclaration declaration);
}
