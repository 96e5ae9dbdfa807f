/*
 * Runs deadline checks for running workflow processes and computes deadline instants that can skip
 * free days. checkDeadlines reads the running processes in one Shark transaction, then checks each
 * in its own transaction, so one failing process is logged and does not roll back the others. The
 * static seconds to months helpers add a time span to a date and pass both instants to
 * calculateDeadLineTime. That method counts whole days in local time and moves the limit one
 * calendar day at a time, using FreeDaysHelper to decide which days count.
 */
package com.valdador.pwfl.shark;

import com.talrarex.util.FreeDaysHelper;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.instancepersistence.ProcessPersistenceInterface;
import org.enhydra.shark.api.internal.working.WfProcessInternal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

public class Deadlines
{
    private Logger log = LoggerFactory.getLogger(Deadlines.class);
    
    public void checkDeadlines() throws Exception
    {
        // A null list is logged and ends the run; an empty list simply checks nothing.
        List pos = getRunningProcesses();
        
        if (pos == null) {
            log.error("Process list can't be null.");
            return;
        }
        
        for (int i = 0; i < pos.size(); i++) {
            ProcessPersistenceInterface process = (ProcessPersistenceInterface) pos.get(i);
            try {
                checkDeadlineForProcess(process);
            } catch (Exception e) {
                log.error("Nie udało się przetworzyć deadline'u dla procesu: " + process.getId(), e);
            }
        }
    }

    private List getRunningProcesses() throws Exception
    {
        SharkTransactionTemplate tx = new SharkTransactionTemplate();
        return tx.execute(new SharkTransactionCallback<List>() {
            @Override
            public List doInSharkTransaction(SharkTransaction st,
                    TransactionStatus status) throws Exception {
                return SharkEngineManager.getInstance().getInstancePersistenceManager().getAllRunningProcesses(st);
            }
        });
    }

    private void checkDeadlineForProcess(final Object pos) throws Exception
    {
        SharkTransactionTemplate tx = new SharkTransactionTemplate();
        
        tx.execute(new SharkTransactionCallbackWithoutResult() {
            public void doInSharkTransactionWithoutResult(SharkTransaction st,
                    TransactionStatus status) throws Exception {
                ProcessPersistenceInterface po = (ProcessPersistenceInterface) pos;
                log.debug("Check deadline for process:" + po.getId());
                // The process is loaded again by id inside the new transaction, and deadlines are
                // checked only while its state is exactly "open.running".
                WfProcessInternal proc = SharkUtilities.getProcess(st, po.getId());
                if (proc.state(st).equals("open.running")) {
                    proc.checkDeadlines(st);
                }
            }
        });
    }
    
    /**
     * @param skipWeekends
     *            Sprawdza czy pomijac weekendy
     * @param skipHolidaysAndDaysOff
     *            Sprawdza czy pomijac swieta i dni wolne
     */
    public static long calculateDeadLineTime(long currentTime, long deadLineTime, boolean skipWeekends,
            boolean skipHolidaysAndDaysOff) {
        long lNewLimitTime = currentTime;

        TimeZone tz = TimeZone.getDefault();
        // Each instant has its time zone offset added, so the difference is in local wall-clock
        // time and a daylight-saving change does not shorten or lengthen it by an hour.
        long lDiff = (deadLineTime + tz.getOffset(deadLineTime)) - (currentTime + tz.getOffset(currentTime));

        // The conversion truncates, so 1 day 23 hours gives 1, and a span more than a day into the
        // past gives a negative count, which skips the loop and returns currentTime.
        long lDays = TimeUnit.DAYS.convert(lDiff, TimeUnit.MILLISECONDS);

        // Under a day apart: 10:00 to 15:00 on the same day keeps lDays 0 and returns today at
        // 15:00, whether or not today is free. 23:00 to 01:00 the next day raises lDays to 1, and
        // the limit starts at today 01:00.
        if (lDays == 0) {
            if (!DateUtils.isSameDay(new Date(currentTime), new Date(deadLineTime))) {
                lDays++;
            }
            lNewLimitTime = setTimeToDate(new Date(currentTime), new Date(deadLineTime)).getTime();
        }

        Calendar limitCal = Calendar.getInstance();
        limitCal.setTimeInMillis(lNewLimitTime);
        Calendar cursorCal = Calendar.getInstance();
        cursorCal.setTimeInMillis(currentTime);
        cursorCal.add(Calendar.DAY_OF_MONTH, 1);
        // cursorCal starts the day after currentTime and each step moves both calendars one day;
        // lDays drops only on days that FreeDaysHelper does not report as free. Example: Friday
        // 10:00 plus 2 days with Saturday and Sunday reported free gives Saturday and Sunday free,
        // then Monday and Tuesday counted, so the result is Tuesday 10:00.
        while (lDays > 0) {
            if (!FreeDaysHelper.isFreeDay(cursorCal.getTimeInMillis(), skipWeekends, skipHolidaysAndDaysOff)) {
                lDays--;
            }
            limitCal.add(Calendar.DAY_OF_MONTH, 1);
            cursorCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return limitCal.getTimeInMillis();
    }
    
    /**
     * Returns sourceDate's calendar day with targetDate's hour, minute and second; the
     * milliseconds stay those of sourceDate.
     */
    private static Date setTimeToDate(Date sourceDate, Date targetDate) {
        Calendar calTarget = Calendar.getInstance();
        calTarget.setTime(targetDate);

        Calendar calSource = Calendar.getInstance();
        calSource.setTime(sourceDate);

        calSource.set(Calendar.HOUR_OF_DAY, calTarget.get(Calendar.HOUR_OF_DAY));
        calSource.set(Calendar.MINUTE, calTarget.get(Calendar.MINUTE));
        calSource.set(Calendar.SECOND, calTarget.get(Calendar.SECOND));

        return calSource.getTime();
    }
      
    /**
     * Adds timeUnitCount of the Calendar field timeUnit to date, then passes the start and the raw
     * end to the day-counting method above.
     */
    private static Date calculateDeadLineTime(Date date, int timeUnit, int timeUnitCount, boolean dontSendOnWeekends, boolean dontSendOnHolidaysAndDaysOff) {           
        Calendar newDate = Calendar.getInstance();
        newDate.setTime(date);
        newDate.add(timeUnit, timeUnitCount);
        
        long deadLineTime = calculateDeadLineTime(date.getTime(), newDate.getTimeInMillis(), dontSendOnWeekends, dontSendOnHolidaysAndDaysOff);
        
        return new Date(deadLineTime);
    }
    
    public static Date seconds(Date date, int count, boolean dontSendOnWeekends, boolean dontSendOnHolidaysAndDaysOff) {
        return calculateDeadLineTime(date, Calendar.SECOND, count, dontSendOnWeekends, dontSendOnHolidaysAndDaysOff);
    }

    public static Date minutes(Date date, int count, boolean dontSendOnWeekends, boolean dontSendOnHolidaysAndDaysOff) {
        return calculateDeadLineTime(date, Calendar.MINUTE, count, dontSendOnWeekends, dontSendOnHolidaysAndDaysOff);
    }
    
    public static Date hours(Date date, int count, boolean dontSendOnWeekends, boolean dontSendOnHolidaysAndDaysOff) {    
        return calculateDeadLineTime(date, Calendar.HOUR, count, dontSendOnWeekends, dontSendOnHolidaysAndDaysOff);
    }
    
    public static Date days(Date date, int count, boolean dontSendOnWeekends, boolean dontSendOnHolidaysAndDaysOff) {        
        return calculateDeadLineTime(date, Calendar.DAY_OF_MONTH, count, dontSendOnWeekends, dontSendOnHolidaysAndDaysOff);
    }
    
    public static Date weeks(Date date, int count, boolean dontSendOnWeekends, boolean dontSendOnHolidaysAndDaysOff) {        
        // A week is added as 7 calendar days, so weeks(d, 2, ...) is the same as days(d, 14, ...).
        return calculateDeadLineTime(date, Calendar.DAY_OF_MONTH, 7*count, dontSendOnWeekends, dontSendOnHolidaysAndDaysOff);
    }
    
    public static Date months(Date date, int count, boolean dontSendOnWeekends, boolean dontSendOnHolidaysAndDaysOff) {
        return calculateDeadLineTime(date, Calendar.MONTH, count, dontSendOnWeekends, dontSendOnHolidaysAndDaysOff);
    }
}
