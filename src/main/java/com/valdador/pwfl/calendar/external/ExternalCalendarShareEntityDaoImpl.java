/*
 * Hibernate implementation of share data access; every operation comes from the generic base.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
class ExternalCalendarShareEntityDaoImpl extends HibernateEditableDao<ExternalCalendarShareEntity, Long> implements ExternalCalendarShareEntityDao {
}
