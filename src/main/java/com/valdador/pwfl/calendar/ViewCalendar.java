/*
 * Holds the settings of a calendar of type VIEW that is based on a UserSearchViewTable: variable
 * ids for the start and end date-time, an optional duration in minutes, an all-day flag, and name
 * and description templates. Instances come from the generated builder or from the constructors
 * that take an id or a share link id, and every field has both a getter and a setter.
 */
package com.valdador.pwfl.calendar;

import com.talrarex.database.UserSearchViewTable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public final class ViewCalendar extends Calendar {

    private UserSearchViewTable view;
    private String variableIdStartDateTime;
    private String variableIdEndDateTime;
    /**
     * Boxed, so it can be null when no duration is set.
     */
    private Long durationMinutes;
    private boolean allDay;
    @Setter
    private String nameTemplate;
    @Setter
    private String nameTemplateMonth;
    @Setter
    private String nameTemplateWeek;
    @Setter
    private String nameTemplateDay;
    @Setter
    private String descriptionTemplate;

    /**
     * This constant is the key that CalendarFacade uses to look up the service for this calendar.
     */
    @Override
    public CalendarType getCalendarType() {
        return CalendarType.VIEW;
    }

    public ViewCalendar(final Long id) {
        super(id);
    }

    /**
     * Used when the calendar is addressed only through its share link, as in
     * CalendarFacade.buildIcalCalendar.
     */
    public ViewCalendar(final String shareLinkId) {
        super(shareLinkId);
    }

    public void setView(final UserSearchViewTable view) {
        this.view = view;
    }

    public void setVariableIdStartDateTime(final String variableIdStartDateTime) {
        this.variableIdStartDateTime = variableIdStartDateTime;
    }

    public void setVariableIdEndDateTime(final String variableIdEndDateTime) {
        this.variableIdEndDateTime = variableIdEndDateTime;
    }

    public void setDurationMinutes(final Long durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public void setAllDay(final boolean allDay) {
        this.allDay = allDay;
    }
}
