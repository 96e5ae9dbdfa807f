package com.valdador.pwfl.calendarShare;

import java.util.List;
import java.util.Optional;

/**
 * The shares of users' calendars with other users and groups (CalendarShareServiceImpl).
 */
public interface CalendarShareService {

	List<CalendarShareDto> getCalendarSharesForOwner(String ownerName);

	Optional<CalendarShareDto> getCalendarShare(Long shareId);

	void deleteCalendarShare(Long id);

	Long addCalendarShare(CalendarShareDto calendarShareDto);

	void deleteCalendarSharesByShareUserId(String shareResourceId, boolean isGroup);
}
