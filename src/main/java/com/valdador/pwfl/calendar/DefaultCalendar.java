/*
 * Calendar type DEFAULT with no fields of its own. It is created for an owning user with no id,
 * from a share link id, or through its builder.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;

/**
 * Default calendar you do not have to sync data with. 
 */
public final class DefaultCalendar extends Calendar {

    /**
     * The cast picks the base constructor that takes a Long over the one that takes a String; a
     * bare null would be ambiguous between them. The owner is set after the base constructor has
     * run.
     */
    public DefaultCalendar(User user) {
        super((Long) null);
        this.setOwner(user);
    }

    @Override public CalendarType getCalendarType() {
        return CalendarType.DEFAULT;
    }

    public DefaultCalendar(String shareLinkId) {
        super(shareLinkId);
    }

    protected DefaultCalendar(DefaultCalendarBuilder<?, ?> b) {
        super(b);
    }

    public static DefaultCalendarBuilder<?, ?> builder() {
        return new DefaultCalendarBuilderImpl();
    }


    /**
     * Adds no setters. It exists so that builder() produces a DefaultCalendar while the inherited
     * base setters stay chainable.
     */
    public static abstract class DefaultCalendarBuilder<C extends DefaultCalendar,
            B extends DefaultCalendarBuilder<C, B>> extends CalendarBuilder<C, B> {

        @Override protected abstract B self();

        @Override public abstract C build();

        @Override public String toString() {
            return "DefaultCalendar.DefaultCalendarBuilder(super=" + super.toString() + ")";
        }
    }

    private static final class DefaultCalendarBuilderImpl extends DefaultCalendarBuilder<DefaultCalendar, DefaultCalendarBuilderImpl> {
        @Override protected DefaultCalendarBuilderImpl self() {
            return this;
        }

        @Override public DefaultCalendar build() {
            return new DefaultCalendar(this);
        }
    }

}
