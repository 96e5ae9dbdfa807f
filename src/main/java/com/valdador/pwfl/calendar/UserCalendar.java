/*
 * Calendar type USER that adds a list of resource group ids and an access level to the base
 * calendar state. It is created from an id, a share link id or the builder. The id and share-link
 * constructors leave both added fields null. Only getters are generated here, so these values come
 * only from the builder.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarAccessLevel;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Calendar built on the database.
 *
 * <p>The user can create events on his calendar and share them</p>
 */
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class UserCalendar extends Calendar {

    List<Long> resourceGroupsIds;
    UserCalendarAccessLevel accessLevel;

    @Override public CalendarType getCalendarType() {
        return CalendarType.USER;
    }

    public UserCalendar(Long id) {
        super(id);
    }

    public UserCalendar(String shareLinkId) {
        super(shareLinkId);
    }

    /**
     * The list is kept by reference, so the builder's caller and the calendar see the same list.
     * Both values are null when the builder never set them.
     */
    protected UserCalendar(UserCalendarBuilder<?, ?> b) {
        super(b);
        this.resourceGroupsIds = b.resourceGroupsIds;
        this.accessLevel = b.accessLevel;
    }

    public static UserCalendarBuilder<?, ?> builder() {
        return new UserCalendarBuilderImpl();
    }

    /**
     * Self-typed builder: resourceGroupsIds and accessLevel return B so they chain with the
     * inherited setters.
     */
    public static abstract class UserCalendarBuilder<C extends UserCalendar,
            B extends UserCalendarBuilder<C, B>> extends CalendarBuilder<C, B> {

        private List<Long> resourceGroupsIds;
        private UserCalendarAccessLevel accessLevel;

        public B resourceGroupsIds(List<Long> resourceGroupsIds) {
            this.resourceGroupsIds = resourceGroupsIds;
            return self();
        }

        public B accessLevel(UserCalendarAccessLevel accessLevel) {
            this.accessLevel = accessLevel;
            return self();
        }

        @Override protected abstract B self();

        @Override public abstract C build();

        @Override public String toString() {
            return "UserCalendar.UserCalendarBuilder(super=" + super.toString() + ", resourceGroupsIds="
                    + this.resourceGroupsIds + ", accessLevel=" + this.accessLevel + ")";
        }
    }

    /**
     * Closes the recursive builder type by returning this from self().
     */
    private static final class UserCalendarBuilderImpl extends UserCalendarBuilder<UserCalendar, UserCalendarBuilderImpl> {
        @Override protected UserCalendarBuilderImpl self() {
            return this;
        }

        @Override public UserCalendar build() {
            return new UserCalendar(this);
        }
    }
}
