/*
 * Hibernate DAO for organisational units; its whole behaviour comes from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class OrganizationalUnitDaoImpl extends HibernateEditableDao<OrganizationalUnit, Long> implements OrganizationalUnitDao {
}
