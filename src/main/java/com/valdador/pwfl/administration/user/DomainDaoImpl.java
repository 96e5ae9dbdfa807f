/*
 * Supplies DomainDao by inheriting every operation from HibernateEditableDao, typed to Domain with
 * Long ids.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DomainDaoImpl extends HibernateEditableDao<Domain, Long> implements DomainDao {
}
