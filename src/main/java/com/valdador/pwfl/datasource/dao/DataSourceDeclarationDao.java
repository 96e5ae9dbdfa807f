package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the data source declarations.
 */
public interface DataSourceDeclarationDao extends EditableDao<DataSourceDeclaration, String> {
}
