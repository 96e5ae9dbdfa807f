/*
 * Maps millisecond timestamps to local days and classes each as weekend, holiday or working day;
 * isFreeDay tests one day, while getWorkingDays and getFreeDayCnt walk a range through countDays.
 * Holidays come from a fixed month-day set, December 24 from 2025 on, and four days offset from
 * the Easter Sunday computed for the day's year.
 */
package com.talrarex.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.Set;

/**
 * Free days: weekends (Saturday and Sunday) and the statutory public holidays of Poland, the fixed
 * ones and those that move with Easter. Dates are milliseconds, read in the server's time zone;
 * ranges count whole days, both ends included.
 */
public final class FreeDaysHelper {

    private static final Set<MonthDay> FIXED_HOLIDAYS = Set.of(MonthDay.of(1, 1), MonthDay.of(1, 6),
            MonthDay.of(5, 1), MonthDay.of(5, 3), MonthDay.of(8, 15), MonthDay.of(11, 1), MonthDay.of(11, 11),
            MonthDay.of(12, 25), MonthDay.of(12, 26));

    private FreeDaysHelper() {
    }

    public static boolean isFreeDay(long date, boolean isTestFreeDay, boolean isTestHoliday) {
        LocalDate day = toDate(date);
        // Only the checks whose flag is set apply, so with both flags false this returns false for
        // every day.
        return (isTestFreeDay && isWeekend(day)) || (isTestHoliday && isHoliday(day));
    }

    public static long getWorkingDays(long startDate, long endDate) {
        return countDays(startDate, endDate, false);
    }

    public static long getFreeDayCnt(long startDate, long endDate) {
        return countDays(startDate, endDate, true);
    }

    private static long countDays(long startDate, long endDate, boolean free) {
        long count = 0;
        // Both ends are turned into local days first, so the time of day is ignored; when the end
        // falls before the start the loop never runs and 0 is returned.
        for (LocalDate day = toDate(startDate), end = toDate(endDate); !day.isAfter(end); day = day.plusDays(1)) {
            // A free day counts when free is true and a working day when it is false, so the two
            // public counts for one range add up to its number of days.
            if ((isWeekend(day) || isHoliday(day)) == free) {
                count++;
            }
        }
        return count;
    }

    private static LocalDate toDate(long date) {
        return Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static boolean isWeekend(LocalDate day) {
        return day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    private static boolean isHoliday(LocalDate day) {
        // December 24 counts only in years 2025 and later.
        if (FIXED_HOLIDAYS.contains(MonthDay.from(day)) || (day.getYear() >= 2025 && MonthDay.from(day).equals(MonthDay.of(12, 24)))) {
            return true;
        }
        LocalDate easter = easterSunday(day.getYear());
        // Easter Sunday and Monday, Pentecost Sunday, Corpus Christi
        return day.equals(easter) || day.equals(easter.plusDays(1)) || day.equals(easter.plusDays(49))
                || day.equals(easter.plusDays(60));
    }

    /** The Gregorian computus (anonymous algorithm). */
    private static LocalDate easterSunday(int year) {
        // For 2024: a=10, h=4, l=5, m=0, so h+l-7m+114 is 123, giving month 3 and day 31, March
        // 31; the holidays then fall on April 1, May 19 and May 30.
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int dayOfMonth = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(year, month, dayOfMonth);
    }
}
