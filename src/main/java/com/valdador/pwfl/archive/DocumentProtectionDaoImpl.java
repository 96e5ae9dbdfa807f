/*
 * Hibernate storage of DocumentProtection rows by id, inheriting every operation from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DocumentProtectionDaoImpl extends HibernateEditableDao<DocumentProtection, Long> implements DocumentProtectionDao {
}
