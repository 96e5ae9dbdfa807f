package com.valdador.pwfl.util.date;

/**
 * Working and free days (weekends and public holidays) between dates given in milliseconds.
 */
public interface FreeDayService {

    long getWorkingDays(long startDate, long endDate);

    long getFreeDays(long startDate, long endDate);

    boolean isFreeDay(long date);

    boolean isFreeDay(long date, boolean isTestFreeDay, boolean isTestHoliday);
}
