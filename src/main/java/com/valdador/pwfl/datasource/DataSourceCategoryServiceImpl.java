/*
 * A transactional service for data source categories: it takes its editing methods from the
 * parent, runs them on the category DAO, and deletes a category by id.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.datasource.dao.DataSourceCategoryDao;
import com.valdador.pwfl.util.EditableServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DataSourceCategoryServiceImpl extends EditableServiceImpl<DataSourceCategory, Long, DataSourceCategoryDao>
		implements DataSourceCategoryService {

	/**
	 * Sets the inherited dao field, which both the inherited methods and delete use.
	 */
	@Autowired
	public void setDao(DataSourceCategoryDao dao) {
		this.dao = dao;
	}

	@Override
	public void delete(Long id) {
		DataSourceCategory category = dao.get(id);
		// When get gives null for the id, nothing is deleted and no error is raised.
		if (category != null) {
			dao.delete(category);
		}
	}
}
