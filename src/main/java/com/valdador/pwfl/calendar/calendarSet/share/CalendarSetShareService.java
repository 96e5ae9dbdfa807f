package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;

import java.util.List;

/**
 * Shares of calendar sets; only the owner of a set may list, add or remove them.
 */
public interface CalendarSetShareService {
    List<CalendarSetShare> getSharesForCalendarSet(CalendarSetId calendarSetId, User user);
    CalendarSetShare createCalendarSetShare(CalendarSetShare calendarSetShare, User user);
    void deleteCalendarSetShare(CalendarSetShareId calendarSetShareId, User user);
}
