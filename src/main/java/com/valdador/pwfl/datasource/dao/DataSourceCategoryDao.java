package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the data source categories.
 */
public interface DataSourceCategoryDao extends EditableDao<DataSourceCategory, Long> {
}
