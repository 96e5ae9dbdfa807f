package com.valdador.pwfl.calendar.calendarSet.domain;

import java.util.Optional;

/**
 * A named group of calendars that one user owns. A set not yet stored has a null id.
 */
public record CalendarSet(CalendarSetId id, Name name, Owner owner, Calendars calendars, Optional<ShareLinkId> shareLinkId) {

    public CalendarSet(Name name, Owner owner, Calendars calendars, Optional<ShareLinkId> shareLinkId) {
        this(null, name, owner, calendars, shareLinkId);
    }
}
