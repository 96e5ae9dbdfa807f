/*
 * Declares the persistence operations for calendar share records: editing by id through the
 * inherited contract, plus lookups by owner and by shared resource, and a duplicate check.
 */
package com.valdador.pwfl.calendarShare;

import com.talrarex.database.CalendarShareTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface CalendarShareDao extends EditableDao<CalendarShareTable, Long> {

	List<CalendarShareTable> getCalendarSharesForOwner(String ownerName);

	boolean shareAlreadyExists(CalendarShareTable calendarShareTable);

	List<CalendarShareTable> getCalendarSharesForResource(String shareResourceId, boolean isGroup);

}
