package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

import java.sql.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Held in a DelayQueue. time is the absolute epoch millis of the next run, so the delay goes
 * negative once the task is due.
 */
public abstract class AbstractPeriodicTask<T extends AbstractTask> implements Delayed {
	
	private static Logger log = Logger.getLogger(AbstractPeriodicTask.class);
    protected PlanMode planMode;
    
    protected long time;
    protected Long period;
    protected PeriodUnit periodUnit;
    
    protected Integer startingHour;
	protected Integer endingHour;
	
	protected Integer daysFromMonthEnd;
	protected Integer targetHour;
	protected Integer targetMinute;

	private static final long MILIS_IN_HOUR = 3600000L;

    protected final T task;

    public AbstractPeriodicTask(final T task) {
        this.task = task;
    }
    
    abstract public Long getId();
    
    @Override
    public long getDelay(final TimeUnit unit) {
            return unit.convert(this.time - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public T getTask() {
            return task;
    }

	@Override
    public int compareTo(final Delayed o) {
		if (o == this) {
			return 0;
		}
		
		final long d = (getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS));
		return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
    }
    
    public boolean isNowInWorkingHoursBounds() {
    	return isInWorkingHoursBounds(DateTime.now());
    }

	/**
	 * Period and unit are reloaded from the row before the next time is computed, so a changed
	 * period applies at once. Returns false for an inactive or run-once task, and the caller then
	 * drops it. Errors are only logged and give true, with the time computed from the period held.
	 */
	public boolean reschedule(boolean updateTimeInBase) {
        try{
			ScheduledTasksTable task = ScheduledTasksTableDAO.get(getId());
            if(task.getIs_active()) {
                period = task.getPeriodValue();
                periodUnit = task.getPeriodUnit();
                calculateTime();
            } else {
            	log.info("Zadanie nie jest aktywne - nie obliczam nowej daty uruchomienia.");
                return false;
            }
            
            if (planMode == PlanMode.RUN_ONCE) {
            	return false;
            }
            else {
            	if (updateTimeInBase) {
                    task.setNext_run(new Date(time));
                    ScheduledTasksTableDAO.update(task);
            	}
            }
        } catch (Exception e ) {
			log.error(e.getLocalizedMessage(), e);
			calculateTime();
		}
		return true;
	}
	
	public long getTime() {
		return time;
	}
	
	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}
	
	private void calculateTime() {
		switch (planMode) {
			case PERIODIC:
				planNextPeriodicExecution();
				break;
			case AT_THE_END_OF_MONTH:
				planNextMonthEndExecution();
				break;
			case RUN_ONCE:
				break;
			default:
				throw new IllegalStateException("Unsupported plan mode: " + planMode);
		}
	}
	
	private void planNextPeriodicExecution() {
		DateTime now = DateTime.now();

		DateTime next = new DateTime(time);
		DateTime firstAfterNow = null;
		// Steps by whole periods until the time is strictly after now and inside working hours.
		// The period must move time forward, or this loop never ends. Once a step comes back to
		// the time of day of the first step after now, no step can meet the hours (a daily run at
		// 03:00 with hours 8 to 16), and that first step is taken.
		while(isBeforeOrEqual(next, now) || !isInWorkingHoursBounds(next)) {
			next = periodUnit.addPeriod(next, period);
			if(firstAfterNow == null && next.isAfter(now)) {
				firstAfterNow = next;
			}
			else if(firstAfterNow != null && next.getMillisOfDay() == firstAfterNow.getMillisOfDay()) {
				next = firstAfterNow;
				break;
			}
		}

		// The raw period value is compared with 7,200,000. If the zone offset drops between now
		// and next (for example, +2h to +1h), next moves one hour later; if it rises, next moves
		// one hour earlier.
		if(period > MILIS_IN_HOUR * 2) {
			// zadanie co najmniej co dwie godziny, trzeba uwzględnić możliwą zmianę DST
			DateTimeZone dateTimeZone = DateTimeZone.getDefault();
			int nowOffset = dateTimeZone.getOffset(now.getMillis());
			int nextOffset = dateTimeZone.getOffset(next.getMillis());
			if(nowOffset > nextOffset) {
				// letni -> zimowy
				next = next.plusHours(1);
			}
			else if(nowOffset < nextOffset) {
				// zimowy -> letni
				next = next.minusHours(1);
			}
		}

		time = next.getMillis();
	}

	private void planNextMonthEndExecution() {
		DateTime now = DateTime.now();

		// Example: in a 31-day month with daysFromMonthEnd 2 and a target of 18:30, this gives the
		// 29th at 18:30. A now equal to that time still counts as this month.
		DateTime estimatedTarget = now.dayOfMonth().withMaximumValue()
				.withTime(targetHour, targetMinute, 0, 0)
				.minusDays(daysFromMonthEnd);

		if(isBeforeOrEqual(now, estimatedTarget)) {
			time = estimatedTarget.getMillis();
		}
		else {
			// The last day is taken again so the next month's length applies: 29 Jan plus a month
			// is 28 Feb, minus 2 is 26 Feb. Time of day is kept.
			DateTime nextTarget = estimatedTarget.plusMonths(1).dayOfMonth().withMaximumValue().minusDays(daysFromMonthEnd);
			time = nextTarget.getMillis();
		}
	}

	private boolean isBeforeOrEqual(DateTime next, DateTime now) {
		return next.isBefore(now) || next.isEqual(now);
	}
	
	private boolean isInWorkingHoursBounds(DateTime next) {
		if(planMode != PlanMode.PERIODIC) {
			return true; // godziny pracy obsługują jedynie zadania powtarzalne
		}
		
		// jeżeli nie zostały ustalone godziny rozpoczączy pracy zadań, to zakładamy brak ograniczeń
		if(startingHour != null && endingHour != null) {
			int currentHour = next.getHourOfDay();
			
			// rozpoczęcie pracy przed końcem
			if( startingHour < endingHour ) {
				// Example: 8 and 16 allow hours 8 to 15. Otherwise the range wraps past midnight:
				// 22 and 6 allow 22 to 23 and 0 to 5, and equal values allow every hour.
				return startingHour <= currentHour && currentHour < endingHour;
			}
			
			// samo rozpoczęcie pracy, zapewne powyżej godziny 0 w nocy
			return startingHour <= currentHour || currentHour < endingHour;
		}
		
		return true;
	}
}
