/*
 * Plain data form of a recurrence exclusion that carries its event only as an id. The constructor
 * is package-private, so code outside this package builds instances through the builder.
 */
package com.valdador.pwfl.calendar.event;

import java.beans.ConstructorProperties;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "allDay", "startDateTimeUTC", "endDateTimeUTC", "eventId"})))
@Builder
@Data
public class RecurrenceEventExclusion {

    private Long id;

    private boolean allDay;

    private LocalDateTime startDateTimeUTC;

    private LocalDateTime endDateTimeUTC;

    private long eventId;

}
