package com.valdador.pwfl.calendar.process.api;

import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.process.ProcessCalendarEntity;
import com.valdador.pwfl.support.EditableService;

/**
 * Process calendars: the processes of one definition shown on the dates that two of their
 * variables hold.
 */
public interface ProcessCalendarService extends EditableService<ProcessCalendarEntity, Long>, CalendarService {
}
