/*
 * Spring repository that gives user calendar shares the Hibernate data access of
 * HibernateEditableDao and adds nothing of its own.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
class UserCalendarShareEntityDaoImpl extends HibernateEditableDao<UserCalendarShareEntity, Long> implements UserCalendarShareEntityDao {
}
