/*
 * Moves its own fields to the given time, rounds them down to the start of the current period,
 * adds one period and returns that moment. The period comes from setType, and midnight and the
 * week's first day follow the calendar's time zone and locale.
 */
package com.talrarex.util.logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar that tells when the period of a rolling file appender that holds a given time ends.
 */
public class RollingCalendar extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    /**
     * TOP_OF_TROUBLE takes the default branch, so the next check is one minute away.
     */
    private CheckPeriod type = CheckPeriod.TOP_OF_TROUBLE;

    public RollingCalendar() {
        super();
    }

    public RollingCalendar(TimeZone zone, Locale locale) {
        super(zone, locale);
    }

    public void setType(CheckPeriod type) {
        this.type = type;
    }

    /**
     * The first moment of the next period after the given time, in milliseconds; with no period,
     * the next check is a minute later.
     */
    public long getNextCheckMillis(Date now) {
        // Seconds and milliseconds are cleared first so that every branch counts from a whole
        // minute.
        setTime(now);
        set(Calendar.SECOND, 0);
        set(Calendar.MILLISECOND, 0);
        switch (type) {
            case TOP_OF_MINUTE:
                add(Calendar.MINUTE, 1);
                break;
            case TOP_OF_HOUR:
                set(Calendar.MINUTE, 0);
                add(Calendar.HOUR_OF_DAY, 1);
                break;
            case HALF_DAY:
                set(Calendar.MINUTE, 0);
                set(Calendar.HOUR_OF_DAY, get(Calendar.HOUR_OF_DAY) < 12 ? 12 : 0);
                if (get(Calendar.HOUR_OF_DAY) == 0) {
                    // The day is added so that 15:10 leads to 00:00 of the next day, not the
                    // midnight that has already passed.
                    add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case TOP_OF_DAY:
                set(Calendar.MINUTE, 0);
                set(Calendar.HOUR_OF_DAY, 0);
                add(Calendar.DAY_OF_MONTH, 1);
                break;
            case TOP_OF_WEEK:
                set(Calendar.MINUTE, 0);
                set(Calendar.HOUR_OF_DAY, 0);
                set(Calendar.DAY_OF_WEEK, getFirstDayOfWeek());
                // For a Wednesday with Monday as the locale's first day, this gives 00:00 of the
                // next Monday.
                add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case TOP_OF_MONTH:
                set(Calendar.MINUTE, 0);
                set(Calendar.HOUR_OF_DAY, 0);
                set(Calendar.DAY_OF_MONTH, 1);
                // The day is set to 1 before the month is added, so 31 January becomes 1 February.
                add(Calendar.MONTH, 1);
                break;
            default:
                add(Calendar.MINUTE, 1);
        }
        return getTimeInMillis();
    }
}
