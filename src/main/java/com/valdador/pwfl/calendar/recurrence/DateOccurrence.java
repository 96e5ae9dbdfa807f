/*
 * Mutable holder for one occurrence: a start and an end as UTC local date-times, plus an all-day
 * flag.
 */
package com.valdador.pwfl.calendar.recurrence;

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
public class DateOccurrence {
  private LocalDateTime startDateTimeUTC;
  private LocalDateTime endDateTimeUTC;
  private boolean allDay;
}
