package com.valdador.pwfl.calendar.external.api;

import com.valdador.pwfl.calendar.external.ExternalCalendarShareEntity;
import com.valdador.pwfl.support.EditableService;

/**
 * Shares of external calendars.
 */
public interface ExternalCalendarShareService extends EditableService<ExternalCalendarShareEntity, Long> {
}
