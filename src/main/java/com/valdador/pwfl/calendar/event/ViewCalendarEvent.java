/*
 * Holds a calendar event prepared for display: its process and activity identifiers and keys,
 * calendar variables, separate month, week and day titles, and whether it can be executed.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.CalendarVariable;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
@SuperBuilder
public final class ViewCalendarEvent extends com.valdador.pwfl.calendar.event.Event {
    String processId;
    String activityId;
    List<CalendarVariable> variables;
    String titleMonth;
    String titleWeek;
    String titleDay;
    String processKey;
    String activityKey;
    boolean canBeExecuted;
}
