/*
 * Data access for the stored events of external calendars, offering only the generic editable
 * operations.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;
import com.valdador.pwfl.support.EditableDao;

interface ExternalCalendarEventEntityDao extends EditableDao<ExternalCalendarEventEntity, Long> {
}
