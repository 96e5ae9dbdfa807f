/*
 * Binds UserPasswordHistoryDao to the generic Hibernate DAO, which supplies every operation on
 * UserPasswordHistory rows keyed by Long.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class UserPasswordHistoryDaoImpl extends HibernateEditableDao<UserPasswordHistory, Long> implements UserPasswordHistoryDao {
}
