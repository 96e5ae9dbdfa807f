/*
 * Spring repository that gives view calendar shares the Hibernate data access of
 * HibernateEditableDao and adds nothing of its own.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
class ViewCalendarShareEntityDaoImpl extends HibernateEditableDao<ViewCalendarShareEntity, Long> implements ViewCalendarShareEntityDao {
}
