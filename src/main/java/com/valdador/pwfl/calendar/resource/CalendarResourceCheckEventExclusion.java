/*
 * Names an event to leave out of a resource availability check. When start, end and all-day are
 * set, they narrow the exclusion to one occurrence of that event.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.calendar.event.Event;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarResourceCheckEventExclusion {
  private Event event;
  private boolean allDay;
  private LocalDateTime startDateTimeUTC;
  private LocalDateTime endDateTimeUTC;

  /**
   * Leaves the start null, which makes the availability check drop every occurrence of this event.
   */
  public CalendarResourceCheckEventExclusion(Event event) {
    this.event = event;
  }
}
