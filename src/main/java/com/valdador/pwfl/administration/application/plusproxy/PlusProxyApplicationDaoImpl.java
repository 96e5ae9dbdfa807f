/*
 * A Hibernate-backed store of proxy configurations whose operations all come from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Callers obtain this bean through the package-private interface.
 */
@Repository
class PlusProxyApplicationDaoImpl extends HibernateEditableDao<PlusProxyApplication, String> implements PlusProxyApplicationDao {
}
