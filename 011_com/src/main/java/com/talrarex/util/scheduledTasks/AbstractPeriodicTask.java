package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;

import java.sql.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Queue element that becomes due at "time" (epoch millis); getDelay turns non-positive once that
 * moment has passed.
 */
public abstract class AbstractPeriodicTask<T extends AbstractTask> implements Delayed {
  private static Logger log = Logger.getLogger(AbstractPeriodicTask.class);

  protected long time;
  protected Long period;
  protected PeriodUnit periodUnit;
  protected Integer startingHour;
  protected Integer endingHour;

  private final static long MILIS_IN_HOUR = 60 * 60 * 1000;

  protected final T task;

  public AbstractPeriodicTask(T task) {
    this.task = task;
  }
  
  public abstract Long getId();

  @Override
  public long getDelay(TimeUnit unit) {
    return unit.convert(time-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }
  
  public T getTask() {
    return task;
  }

  @Override
  public int compareTo(Delayed o) {
    if (o == this) // same object
      return 0;
    // Only the sign is used, so elements order by due time, earliest first.
    long d = (getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS));
    return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
  }
  
  public boolean isNowInWorkingHoursBounds() {
    return isInWorkingHoursBounds(DateTime.now());
  }

  /**
   * Moves "time" forward and stores it as next_run. Returns false when the row is inactive or has
   * no period. Period and unit are reloaded from the row, so later edits take effect.
   */
  public boolean reschedule() {
    try {
      ScheduledTasksTable task = ScheduledTasksTableDAO.get(getId());
      if(task.getIs_active())
      {
        this.period = task.getPeriodValue();
        this.periodUnit = task.getPeriodUnit();
        calculateTime();
        if (period != null && periodUnit != null && period != 0l) {
          task.setNext_run(new Date(time));
          ScheduledTasksTableDAO.update(task);
          return true;
        }
        return false;
      }
      else{
        log.info("Zadanie nie jest aktywne - nie obliczam nowej daty uruchomienia.");
        return false;
      }
    } catch (Exception e) {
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
    // With no usable period, "time" is left unchanged.
    if (period == null || period==0 || periodUnit == null) {
      return;
    }

    DateTime now = DateTime.now();

    DateTime next = new DateTime(time);
    DateTime firstAfterNow = null;

    // Steps until the run is strictly after now and inside working hours. Example: time 08:00,
    // period 1h, now 10:30 gives 11:00. Once a step comes back to the time of day of the first
    // step after now, no step can meet the hours (a daily run at 03:00 with hours 8 to 16), and
    // that first step is taken.
    while (isBeforeOrEqual(next, now) || !isInWorkingHoursBounds(next)) {
      next = periodUnit.addPeriod(next, period);
      if (firstAfterNow == null && next.isAfter(now)) {
        firstAfterNow = next;
      } else if (firstAfterNow != null && next.getMillisOfDay() == firstAfterNow.getMillisOfDay()) {
        next = firstAfterNow;
        break;
      }
    }

    // Przy okresie nie dłuższym niż 2h czas planowania nie jest korygowany
    // o zmianę czasu letniego/zimowego
    if(period > 2 * MILIS_IN_HOUR) {
      // korekta o różnicę przesunięcia strefy czasowej między teraz a następnym uruchomieniem
      DateTimeZone dateTimeZone = DateTimeZone.getDefault();
      // Example: now at offset +2h and next at +1h moves next one hour later.
      int nowOffset = dateTimeZone.getOffset(now.getMillis());
      int nextOffset = dateTimeZone.getOffset(next.getMillis());
      if (nowOffset > nextOffset) {
        next = next.plusHours(1);
      } else if (nowOffset < nextOffset) {
        next = next.minusHours(1);
      }
    }

    time = next.getMillis();

  }

  private boolean isBeforeOrEqual(DateTime next, DateTime now){
    return next.isBefore(now) || next.isEqual(now);
  }

  private boolean isInWorkingHoursBounds(DateTime next) {
    if (startingHour == null || endingHour == null) {
      return true;
    }

    int currentHour = next.getHourOfDay();
    // A start hour not below the end hour wraps midnight: 22 and 6 accept 22, 23 and 0 to 5. Equal
    // hours accept every hour.
    if(startingHour < endingHour)
      return startingHour <= currentHour && currentHour < endingHour;
    else
      return startingHour <= currentHour || currentHour < endingHour;
  }
}
