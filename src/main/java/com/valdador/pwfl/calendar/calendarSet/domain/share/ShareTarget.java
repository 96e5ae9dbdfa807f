package com.valdador.pwfl.calendar.calendarSet.domain.share;

/**
 * Who a calendar set is shared with: a user or a group, by name.
 */
public sealed interface ShareTarget permits User, Group {
    String name();
}
