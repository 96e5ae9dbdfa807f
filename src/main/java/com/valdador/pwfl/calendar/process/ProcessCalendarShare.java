package com.valdador.pwfl.calendar.process;

import lombok.Builder;
import lombok.Data;

/**
 * A grant of a process calendar, by user or group name.
 */
@Data
@Builder
public class ProcessCalendarShare {
    private Long id;
    private Long calendarId;
    private String userName;
    private String groupName;
}
