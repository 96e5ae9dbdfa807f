/*
 * Represents a calendar of the external type, carrying a URL and a sync interval in minutes on top
 * of the fields inherited from Calendar.
 */
package com.valdador.pwfl.calendar;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public final class ExternalCalendar extends Calendar {
    private String url;
    private Integer syncIntervalMinutes;

    public ExternalCalendar(Long id) {
        super(id);
    }

    public ExternalCalendar(String shareLinkId) {
        super(shareLinkId);
    }

    @Override
    public CalendarType getCalendarType() {
        return CalendarType.EXTERNAL;
    }
}
