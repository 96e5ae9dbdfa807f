package com.valdador.pwfl.calendar.event;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * A calendar resource held by a process, shown as an event. Process and activity ids are left out
 * for a user who may not see the process.
 */
@SuperBuilder
@Getter
@Setter
public class ProcessResourceReservationEvent extends Event {
    private EventDisplay eventDisplay;
    private String processId;
    private String activityId;
    private Long resourceId;
}
