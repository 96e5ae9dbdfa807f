package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.support.EditableDao;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Finds stored user calendar events. An interval finds the events that touch it, and every
 * repeating event that starts before its end; a null bound leaves that side open.
 */
public interface UserCalendarEventEntityDao extends EditableDao<UserCalendarEventEntity, Long> {
    /**
     * The events of the user's default calendar: those he owns that belong to no user calendar.
     */
    List<UserCalendarEventEntity> findByUserAndInterval(User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime);

    /**
     * The events of one user calendar.
     */
    List<UserCalendarEventEntity> findByCalendarAndInterval(UserCalendarEntity calendar, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime);

    /**
     * The events that the user is invited to, whatever calendar they belong to.
     */
    List<UserCalendarEventEntity> findByInvitedUserAndInterval(User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime);

    /**
     * The events that book the resource and are not cancelled.
     */
    List<UserCalendarEventEntity> findByResourceIdAndInterval(Long resourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc);

    boolean hasAnyEventWithResource(User user, long resourceId);
}
