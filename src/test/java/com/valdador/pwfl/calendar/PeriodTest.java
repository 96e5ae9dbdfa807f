/*
 * Checks Period.overlaps on hour-long timed periods within one day, and on an all-day period that
 * ends at midnight of its last day.
 */
package com.valdador.pwfl.calendar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class PeriodTest {

    /**
     * Both ends fall on the same day, so timed(10, 11) runs from ten to eleven o'clock.
     */
    private static Period timed(int fromHour, int toHour) {
        return new Period(false, LocalDateTime.of(2026, 5, 4, fromHour, 0), LocalDateTime.of(2026, 5, 4, toHour, 0));
    }

    @Test
    void touchingTimesDoNotOverlapButAnAllDayPeriodCoversItsWholeLastDay() {
        // Timed periods that only touch at 11 do not overlap, while 10-12 and 11-13 share the hour
        // from 11 to 12.
        assertFalse(timed(10, 11).overlaps(timed(11, 12)));
        assertTrue(timed(10, 12).overlaps(timed(11, 13)));
        // The all-day period ends at midnight of its second day yet covers that whole day, so it
        // overlaps 22-23 on that day but not the first hour of the following day.
        Period mayThe3rdAnd4th = new Period(true, LocalDateTime.of(2026, 5, 3, 0, 0), LocalDateTime.of(2026, 5, 4, 0, 0));
        assertTrue(mayThe3rdAnd4th.overlaps(timed(22, 23)));
        assertFalse(mayThe3rdAnd4th.overlaps(new Period(false, LocalDateTime.of(2026, 5, 5, 0, 0), LocalDateTime.of(2026, 5, 5, 1, 0))));
    }
}
