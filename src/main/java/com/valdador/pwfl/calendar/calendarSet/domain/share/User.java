package com.valdador.pwfl.calendar.calendarSet.domain.share;

/**
 * A share target user, by user name.
 */
public record User(String userId) implements ShareTarget {
    @Override
    public String name() {
        return userId;
    }
}
