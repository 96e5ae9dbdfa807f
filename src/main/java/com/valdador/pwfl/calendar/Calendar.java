package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * A calendar of any type. A stored calendar is referred to by its id, a shared one by its share
 * link id.
 */
@SuperBuilder
@Getter
@Setter
public abstract class Calendar {

    private Long id;
    private String name;
    private User owner;
    private String shareLinkId;
    private String color;

    protected Calendar(Long id) {
        this.id = id;
    }

    protected Calendar(String shareLinkId) {
        this.shareLinkId = shareLinkId;
    }

    public abstract CalendarType getCalendarType();
}
