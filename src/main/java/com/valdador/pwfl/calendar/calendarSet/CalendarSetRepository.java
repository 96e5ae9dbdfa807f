/*
 * Storage contract for calendar sets, expressed in domain types. It covers lookup by owning user,
 * by id or by share link, listing every set, a name check per owner, saving a new set (which
 * returns a CalendarSet, unlike update), updating, and deleting by id.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;

import java.util.List;
import java.util.Optional;

public interface CalendarSetRepository {
    List<CalendarSet> findByUser(User user);
    Optional<CalendarSet> findById(CalendarSetId calendarSetId);
    CalendarSet save(CalendarSet calendarSet);
    void update(CalendarSet calendarSet);
    void delete(CalendarSetId calendarSetId);
    boolean existsCalendarSetWithSameNameAndOwner(Name name, Owner owner);
    Optional<CalendarSet> findByShareLink(ShareLinkId shareLinkId);
    List<CalendarSet> getAll();
}
