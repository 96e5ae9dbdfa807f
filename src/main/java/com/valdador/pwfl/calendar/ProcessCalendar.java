/*
 * Calendar type PROCESS whose settings tie events to a process definition: the variable ids for
 * start and end date-times, a duration, an all-day flag, name templates per view, a description
 * template, creation restriction and type, and criteria. Setters as well as getters are generated,
 * so these settings can change after construction. The id and share-link constructors keep the
 * field initializers. The builder constructor overwrites every field with the builder's values.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.process.ProcessCalendarCriteria;
import com.valdador.pwfl.calendar.process.ProcessCreateRestriction;
import com.valdador.pwfl.calendar.process.ProcessCreateType;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Special calendar built on the Plusworkflow process.
 *
 * <p>It allows you to create and edit events on the calendar, based only on the process</p>
 */
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
public final class ProcessCalendar extends Calendar {

    String processDefId;
    String variableIdStartDateTime;
    String variableIdEndDateTime;
    /**
     * A boxed Long, so null is distinct from a zero-minute duration; allDay below is primitive and
     * starts as false.
     */
    Long durationMinutes;
    boolean allDay;
    String nameTemplate;
    String nameTemplateMonth;
    String nameTemplateWeek;
    String nameTemplateDay;
    String descriptionTemplate;

    /**
     * This default survives only in the id and share-link constructors.
     */
    ProcessCreateRestriction processCreateRestriction = ProcessCreateRestriction.defaultRestrictions();

    /**
     * Creation is DISABLED unless changed, again only for the id and share-link constructors.
     */
    ProcessCreateType processCreateType = ProcessCreateType.DISABLED;
    /**
     * Starts as null; no empty set is supplied.
     */
    Set<ProcessCalendarCriteria> criteria;

    @Override public CalendarType getCalendarType() {
        return CalendarType.PROCESS;
    }

    /**
     * Other fields keep their initial values: null strings, null duration and criteria, allDay
     * false, default restriction and DISABLED.
     */
    public ProcessCalendar(Long id) {
        super(id);
    }

    public ProcessCalendar(String shareLinkId) {
        super(shareLinkId);
    }

    /**
     * The builder holds no defaults for restriction and create type. A calendar built without
     * setting them gets null there, not the defaultRestrictions() and DISABLED values that the
     * other constructors keep.
     */
    protected ProcessCalendar(ProcessCalendarBuilder<?, ?> b) {
        super(b);
        this.processDefId = b.processDefId;
        this.variableIdStartDateTime = b.variableIdStartDateTime;
        this.variableIdEndDateTime = b.variableIdEndDateTime;
        this.durationMinutes = b.durationMinutes;
        this.allDay = b.allDay;
        this.nameTemplate = b.nameTemplate;
        this.nameTemplateMonth = b.nameTemplateMonth;
        this.nameTemplateWeek = b.nameTemplateWeek;
        this.nameTemplateDay = b.nameTemplateDay;
        this.descriptionTemplate = b.descriptionTemplate;
        this.processCreateRestriction = b.processCreateRestriction;
        this.processCreateType = b.processCreateType;
        this.criteria = b.criteria;
    }

    public static ProcessCalendarBuilder<?, ?> builder() {
        return new ProcessCalendarBuilderImpl();
    }

    /**
     * Self-typed builder: each setter returns B, so base and process settings chain without casts.
     */
    public static abstract class ProcessCalendarBuilder<C extends ProcessCalendar,
            B extends ProcessCalendarBuilder<C, B>> extends CalendarBuilder<C, B> {

        private String processDefId;
        private String variableIdStartDateTime;
        private String variableIdEndDateTime;
        private Long durationMinutes;
        private boolean allDay;
        private String nameTemplate;
        private String nameTemplateMonth;
        private String nameTemplateWeek;
        private String nameTemplateDay;
        private String descriptionTemplate;
        /**
         * Unlike the calendar field, this has no initializer and stays null until set.
         */
        private ProcessCreateRestriction processCreateRestriction;
        private ProcessCreateType processCreateType;
        private Set<ProcessCalendarCriteria> criteria;

        public B processDefId(String processDefId) {
            this.processDefId = processDefId;
            return self();
        }

        public B variableIdStartDateTime(String variableIdStartDateTime) {
            this.variableIdStartDateTime = variableIdStartDateTime;
            return self();
        }

        public B variableIdEndDateTime(String variableIdEndDateTime) {
            this.variableIdEndDateTime = variableIdEndDateTime;
            return self();
        }

        public B durationMinutes(Long durationMinutes) {
            this.durationMinutes = durationMinutes;
            return self();
        }

        public B allDay(boolean allDay) {
            this.allDay = allDay;
            return self();
        }

        public B nameTemplate(String nameTemplate) {
            this.nameTemplate = nameTemplate;
            return self();
        }

        public B nameTemplateMonth(String nameTemplateMonth) {
            this.nameTemplateMonth = nameTemplateMonth;
            return self();
        }

        public B nameTemplateWeek(String nameTemplateWeek) {
            this.nameTemplateWeek = nameTemplateWeek;
            return self();
        }

        public B nameTemplateDay(String nameTemplateDay) {
            this.nameTemplateDay = nameTemplateDay;
            return self();
        }

        public B descriptionTemplate(String descriptionTemplate) {
            this.descriptionTemplate = descriptionTemplate;
            return self();
        }

        public B processCreateRestriction(ProcessCreateRestriction processCreateRestriction) {
            this.processCreateRestriction = processCreateRestriction;
            return self();
        }

        public B processCreateType(ProcessCreateType processCreateType) {
            this.processCreateType = processCreateType;
            return self();
        }

        /**
         * The set is stored by reference and passed on as is, so later changes by the caller show
         * up in the built calendar.
         */
        public B criteria(Set<ProcessCalendarCriteria> criteria) {
            this.criteria = criteria;
            return self();
        }

        @Override protected abstract B self();

        @Override public abstract C build();

        /**
         * Includes the base builder's toString, then each process field, with criteria rendered by
         * the set's own toString.
         */
        @Override public String toString() {
            return "ProcessCalendar.ProcessCalendarBuilder(super=" + super.toString() + ", processDefId=" + this.processDefId
                    + ", variableIdStartDateTime=" + this.variableIdStartDateTime + ", variableIdEndDateTime="
                    + this.variableIdEndDateTime + ", durationMinutes=" + this.durationMinutes + ", allDay=" + this.allDay
                    + ", nameTemplate=" + this.nameTemplate + ", nameTemplateMonth=" + this.nameTemplateMonth
                    + ", nameTemplateWeek=" + this.nameTemplateWeek + ", nameTemplateDay=" + this.nameTemplateDay
                    + ", descriptionTemplate=" + this.descriptionTemplate + ", processCreateRestriction="
                    + this.processCreateRestriction + ", processCreateType=" + this.processCreateType + ", criteria="
                    + this.criteria + ")";
        }
    }

    /**
     * Closes the recursive builder type by returning this from self().
     */
    private static final class ProcessCalendarBuilderImpl extends ProcessCalendarBuilder<ProcessCalendar, ProcessCalendarBuilderImpl> {
        @Override protected ProcessCalendarBuilderImpl self() {
            return this;
        }

        @Override public ProcessCalendar build() {
            return new ProcessCalendar(this);
        }
    }
}
