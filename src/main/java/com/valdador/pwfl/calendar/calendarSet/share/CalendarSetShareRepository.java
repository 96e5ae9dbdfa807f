package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;

import java.util.List;
import java.util.Optional;

/**
 * Persistence port for calendar set shares, working on domain objects.
 */
public interface CalendarSetShareRepository {
    List<CalendarSetShare> findByCalendarSetId(CalendarSetId calendarSetId);
    Optional<CalendarSetShare> findById(CalendarSetShareId calendarSetShareId);
    /**
     * Returns the stored share, which carries the id assigned on save.
     */
    CalendarSetShare save(CalendarSetShare calendarSetShare);
    void delete(CalendarSetShareId calendarSetShareId);
    boolean exists(CalendarSetId calendarSetId, ShareTarget shareTarget);
}
