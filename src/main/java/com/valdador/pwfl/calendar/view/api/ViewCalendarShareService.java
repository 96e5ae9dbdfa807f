package com.valdador.pwfl.calendar.view.api;

import com.valdador.pwfl.calendar.view.ViewCalendarShareEntity;
import com.valdador.pwfl.support.EditableService;

/**
 * Shares of view calendars.
 */
public interface ViewCalendarShareService extends EditableService<ViewCalendarShareEntity, Long> {
}
