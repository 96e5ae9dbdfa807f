package com.valdador.pwfl.calendar.external.api;

import com.valdador.pwfl.calendar.api.CalendarEventService;
import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.api.CalendarShareLinkService;
import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;
import com.valdador.pwfl.support.EditableService;

/**
 * External calendars: iCalendar feeds read from their address and kept in the database between
 * synchronisations.
 */
public interface ExternalCalendarService extends EditableService<ExternalCalendarEntity, Long>, CalendarService, CalendarEventService,
        CalendarShareLinkService {
}
