/*
 * A Hibernate repository for data source categories; all its behaviour is inherited.
 */
package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DataSourceCategoryDaoImpl extends HibernateEditableDao<DataSourceCategory, Long> implements DataSourceCategoryDao {
}
