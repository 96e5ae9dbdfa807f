package com.valdador.pwfl.calendar.user.api;

import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;
import com.valdador.pwfl.support.EditableService;

/**
 * Shares of user calendars.
 */
public interface UserCalendarShareService extends EditableService<UserCalendarShareEntity, Long> {
}
