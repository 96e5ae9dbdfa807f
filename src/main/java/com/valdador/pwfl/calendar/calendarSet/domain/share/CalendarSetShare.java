package com.valdador.pwfl.calendar.calendarSet.domain.share;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;

/**
 * A grant of one calendar set to a user or a group. A share not yet stored has a null id.
 */
public record CalendarSetShare(CalendarSetShareId id, CalendarSetId calendarSetId, ShareTarget shareTarget) {

    public CalendarSetShare(CalendarSetId calendarSetId, ShareTarget shareTarget) {
        this(null, calendarSetId, shareTarget);
    }
}
