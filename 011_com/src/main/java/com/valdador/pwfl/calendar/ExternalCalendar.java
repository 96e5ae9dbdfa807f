/*
 * Calendar type EXTERNAL that adds a source URL and a sync interval in minutes to the base
 * calendar state. Instances come only from builder(), which returns a private concrete builder.
 * Its build() passes itself to the protected constructor, which lets the base class copy the
 * inherited builder fields and then copies url and syncIntervalMinutes. Only getters are generated
 * here, so these two values are fixed by the builder.
 */
package com.valdador.pwfl.calendar;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Calendar whose data is synchronized with data from provided {@link ExternalCalendar#getUrl()}
 */
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ExternalCalendar extends Calendar {

    String url;
    Integer syncIntervalMinutes;

    @Override public CalendarType getCalendarType() {
        return CalendarType.EXTERNAL;
    }

    /**
     * Both values stay null when the builder never set them; syncIntervalMinutes is a boxed
     * Integer, so null is distinct from zero.
     */
    protected ExternalCalendar(ExternalCalendarBuilder<?, ?> b) {
        super(b);
        this.url = b.url;
        this.syncIntervalMinutes = b.syncIntervalMinutes;
    }

    public static ExternalCalendarBuilder<?, ?> builder() {
        return new ExternalCalendarBuilderImpl();
    }

    /**
     * Self-typed builder: B is the concrete builder, so url(...) and the inherited setters all
     * return B and can be chained in any order without casts.
     */
    public static abstract class ExternalCalendarBuilder<C extends ExternalCalendar, B extends ExternalCalendarBuilder<C, B>> extends CalendarBuilder<C, B> {

        private String url;
        private Integer syncIntervalMinutes;

        public B url(String url){
            this.url = url;
            return self();
        }

        public B syncIntervalMinutes(Integer syncIntervalMinutes){
            this.syncIntervalMinutes = syncIntervalMinutes;
            return self();
        }

        @Override protected abstract B self();

        @Override public abstract C build();

        @Override public String toString() {
            return "ExternalCalendar.ExternalCalendarBuilder(super=" + super.toString() + ", url=" + this.url
                    + ", syncIntervalMinutes=" + this.syncIntervalMinutes + ")";
        }
    }

    /**
     * Closes the recursive type by returning this from self().
     */
    private static final class ExternalCalendarBuilderImpl extends ExternalCalendarBuilder<ExternalCalendar, ExternalCalendarBuilderImpl> {
        @Override protected ExternalCalendarBuilderImpl self() {
            return this;
        }

        @Override public ExternalCalendar build() {
            return new ExternalCalendar(this);
        }
    }
}
