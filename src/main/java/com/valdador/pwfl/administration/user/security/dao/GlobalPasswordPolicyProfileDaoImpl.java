/*
 * Binds GlobalPasswordPolicyProfileDao to the generic Hibernate DAO, which supplies every
 * operation on GlobalPasswordPolicyProfile rows keyed by Long.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GlobalPasswordPolicyProfileDaoImpl extends HibernateEditableDao<GlobalPasswordPolicyProfile, Long> implements GlobalPasswordPolicyProfileDao {
}
