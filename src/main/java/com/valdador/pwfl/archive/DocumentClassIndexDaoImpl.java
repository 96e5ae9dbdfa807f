/*
 * Binds DocumentClassIndexDao to the generic Hibernate DAO for DocumentClassIndex rows keyed by
 * Long.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassIndexDaoImpl extends HibernateEditableDao<DocumentClassIndex, Long> implements DocumentClassIndexDao {
}
