package com.valdador.pwfl.util.date;

import com.talrarex.util.FreeDaysHelper;
import com.valdador.plugin.framework.service.Provides;

import org.springframework.stereotype.Service;

/**
 * Exposes FreeDaysHelper as FreeDayService; dates are passed through as long values without
 * conversion.
 */
@Service
@Provides(FreeDayService.class)
public class FreeDaysServiceImpl implements FreeDayService{

    /**
     * Method returns total working days number between two dates.
     * @param startDate Start Date
     * @param endDate End Date
     * @return Return total working days start to end date.
     */
    @Override
    public long getWorkingDays(long startDate, long endDate) {
        return FreeDaysHelper.getWorkingDays(startDate, endDate);
    }

    /**
     * Method returns total free days number from a range between two dates.
     * @param startDate Start Date
     * @param endDate End Date
     * @return Return total free days start to end date.
     */
    @Override
    public long getFreeDays(long startDate, long endDate) {
        // The helper method is named getFreeDayCnt, unlike this service method.
        return FreeDaysHelper.getFreeDayCnt(startDate, endDate);
    }

    /**
     * Checks whether given date is a free day, testing both weekends and holidays.
     * @param date Date which we check.
     * @return Return true if given date is free day.
     */
    @Override
    public boolean isFreeDay(long date) {
        // Checks both weekends and holidays, the same as isFreeDay(date, true, true).
        return FreeDaysHelper.isFreeDay(date, true,true);
    }

    /**
     * Checks whether given date is a free day.
     * @param date Date which we check.
     * @param isTestFreeDay Enable or disable test Free Day
     * @param isTestHoliday Enable or disable test Holiday
     * @return Return true if given date is free day.
     */
    @Override
    public boolean isFreeDay(long date, boolean isTestFreeDay, boolean isTestHoliday) {
        return FreeDaysHelper.isFreeDay(date, isTestFreeDay, isTestHoliday);
    }
}
