/*
 * Binds UserPasswordPolicyProfileDao to the generic Hibernate DAO, which supplies every operation
 * on UserPasswordPolicyProfile rows keyed by Long.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class UserPasswordPolicyProfileDaoImpl extends HibernateEditableDao<UserPasswordPolicyProfile, Long> implements UserPasswordPolicyProfileDao {
}
