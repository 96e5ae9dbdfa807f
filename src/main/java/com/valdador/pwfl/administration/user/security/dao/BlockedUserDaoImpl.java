/*
 * Binds BlockedUserDao to the generic Hibernate DAO, which supplies every operation on BlockedUser
 * rows keyed by Long.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class BlockedUserDaoImpl extends HibernateEditableDao<BlockedUser, Long> implements BlockedUserDao {
}
