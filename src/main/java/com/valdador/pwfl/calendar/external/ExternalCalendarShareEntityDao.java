/*
 * Data access for calendar shares, with the generic editable operations.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.support.EditableDao;

interface ExternalCalendarShareEntityDao extends EditableDao<ExternalCalendarShareEntity, Long> {
}
