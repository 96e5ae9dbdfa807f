package com.valdador.util.extension.P9001.urlopy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * Leave days: calendar days where the leave type is not counted in working days, else the days
 * without weekends and public holidays.
 */
class UserHolidayServiceTest {

	@Test
	void countsCalendarOrWorkingDays() {
		// 9 to 15 November 2026: Monday to Sunday, with 11 November a public holiday.
		assertEquals(7d, UserHolidayService.daysBeetween("NIE", day(9), day(15)));
		assertEquals(4d, UserHolidayService.daysBeetween("TAK", day(9), day(15)));
		assertEquals(0d, UserHolidayService.daysBeetween("TAK", day(14), day(15)));
	}

	private static Calendar day(int dayOfNovember) {
		return new GregorianCalendar(2026, Calendar.NOVEMBER, dayOfNovember);
	}
}
