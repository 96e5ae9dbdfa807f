/*
 * Hibernate implementation of the external event data access; every operation comes from the
 * generic editable base.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
class ExternalCalendarEventEntityDaoImpl extends HibernateEditableDao<ExternalCalendarEventEntity, Long> implements ExternalCalendarEventEntityDao {
}
