/*
 * Hibernate repository for IndexPattern entities with the shared editable operations, registered
 * as "indexPatternDao".
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("indexPatternDao")
public class IndexPatternDaoImpl extends HibernateEditableDao<IndexPattern, Long> implements IndexPatternDao {
}
