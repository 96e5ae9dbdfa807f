package com.valdador.pwfl.calendar;

import java.time.LocalDateTime;

/**
 * A span of time in UTC. An all-day period covers whole days, from the start day to the end day
 * inclusive.
 */
public record Period(boolean allDay, LocalDateTime startDateTimeUtc, LocalDateTime endDateTimeUtc) {

    /**
     * True when the two periods share any moment; touching ends, such as 10:00-11:00 and
     * 11:00-12:00, do not overlap.
     */
    public boolean overlaps(Period other) {
        return start().isBefore(other.end()) && other.start().isBefore(end());
    }

    private LocalDateTime start() {
        return allDay ? startDateTimeUtc.toLocalDate().atStartOfDay() : startDateTimeUtc;
    }

    private LocalDateTime end() {
        return allDay ? endDateTimeUtc.toLocalDate().plusDays(1).atStartOfDay() : endDateTimeUtc;
    }
}
