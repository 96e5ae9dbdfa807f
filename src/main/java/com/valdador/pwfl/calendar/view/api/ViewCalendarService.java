package com.valdador.pwfl.calendar.view.api;

import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.view.ViewCalendarEntity;
import com.valdador.pwfl.support.EditableService;

/**
 * View calendars: the results of a saved search view shown on the dates that two of its variables
 * hold.
 */
public interface ViewCalendarService extends EditableService<ViewCalendarEntity, Long>, CalendarService {
}
