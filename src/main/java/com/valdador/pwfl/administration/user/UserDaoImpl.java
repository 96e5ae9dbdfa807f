/*
 * A Spring repository that gives User rows the generic Hibernate editable DAO operations.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class UserDaoImpl extends HibernateEditableDao<User, Long> implements UserDao {
}
