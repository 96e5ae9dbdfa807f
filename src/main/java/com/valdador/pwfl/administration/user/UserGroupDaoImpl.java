/*
 * A Spring repository that gives UserGroup rows the generic Hibernate editable DAO operations.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class UserGroupDaoImpl extends HibernateEditableDao<UserGroup, Long> implements UserGroupDao {
}
