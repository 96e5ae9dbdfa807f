/*
 * Binds UserPasswordPolicyProfileAssignmentDao to the generic Hibernate DAO, which supplies every
 * operation on these assignments keyed by Long.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * As a Spring repository bean, it is injected wherever the interface is required.
 */
@Repository
public class UserPasswordPolicyProfileAssignmentDaoImpl extends HibernateEditableDao<UserPasswordPolicyProfileAssignment, Long> implements UserPasswordPolicyProfileAssignmentDao {
}
