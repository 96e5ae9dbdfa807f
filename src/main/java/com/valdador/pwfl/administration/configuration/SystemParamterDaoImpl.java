/*
 * Takes all its Hibernate reading and writing of system parameters, keyed by Long, from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class SystemParamterDaoImpl extends HibernateEditableDao<SystemParameter, Long> implements SystemParamterDao {
}
