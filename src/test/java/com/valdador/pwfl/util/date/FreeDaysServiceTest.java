package com.valdador.pwfl.util.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Working and free days through the FreeDayService bean of the component scan: weekends, fixed
 * holidays and those that move with Easter.
 */
class FreeDaysServiceTest {

    private static long day(int year, int month, int dayOfMonth) {
        return LocalDate.of(year, month, dayOfMonth).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void weekendsAndHolidays() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.scan("com.valdador.pwfl.util.date");
            context.refresh();
            FreeDayService service = context.getBean(FreeDayService.class);

            // 2026-04-05 is Easter Sunday: Monday the 6th is free, Tuesday the 7th is not
            assertTrue(service.isFreeDay(day(2026, 4, 6)));
            assertFalse(service.isFreeDay(day(2026, 4, 7)));
            // Corpus Christi 2026 (Thursday, June 4th) and November 11th (a Wednesday)
            assertTrue(service.isFreeDay(day(2026, 6, 4)));
            assertTrue(service.isFreeDay(day(2026, 11, 11)));
            // a Saturday is free only when weekends are tested; a holiday only when holidays are
            assertFalse(service.isFreeDay(day(2026, 11, 14), false, true));
            assertTrue(service.isFreeDay(day(2026, 11, 14), true, false));
            assertFalse(service.isFreeDay(day(2026, 11, 11), true, false));

            // April 2026, 1st to 12th: two weekends and Easter Monday are free, both ends counted
            assertEquals(5, service.getFreeDays(day(2026, 4, 1), day(2026, 4, 12)));
            assertEquals(7, service.getWorkingDays(day(2026, 4, 1), day(2026, 4, 12)));
            assertEquals(0, service.getWorkingDays(day(2026, 4, 12), day(2026, 4, 1)));
        }
    }
}
