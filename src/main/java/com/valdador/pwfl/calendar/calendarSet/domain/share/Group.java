package com.valdador.pwfl.calendar.calendarSet.domain.share;

/**
 * A share target group, by group name.
 */
public record Group(String groupId) implements ShareTarget {
    @Override
    public String name() {
        return groupId;
    }
}
