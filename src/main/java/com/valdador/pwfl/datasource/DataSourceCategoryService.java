package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.support.EditableService;

/**
 * The categories of the data source declarations.
 */
public interface DataSourceCategoryService extends EditableService<DataSourceCategory, Long> {

	void delete(Long id);
}
