/*
 * Builds Hibernate criteria for user calendar events. Each finder adds its own filters and then
 * passes the criteria to findInInterval, which applies the optional UTC bounds and removes
 * duplicate rows. The public finders take offset times and convert them through toUtc. The
 * resource finder already takes UTC values.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserCalendarEventEntityDaoImpl extends HibernateEditableDao<UserCalendarEventEntity, Long> implements UserCalendarEventEntityDao {

    @Override
    public List<UserCalendarEventEntity> findByUserAndInterval(User user, OffsetDateTime fromDateTime, OffsetDateTime toDateTime) {
        // Owner plus a null calendar selects exactly the default calendar's events.
        DetachedCriteria criteria = DetachedCriteria.forClass(UserCalendarEventEntity.class)
                .add(Restrictions.eq("owner", user))
                .add(Restrictions.isNull("calendar"));
        return findInInterval(criteria, toUtc(fromDateTime), toUtc(toDateTime));
    }

    @Override
    public List<UserCalendarEventEntity> findByCalendarAndInterval(UserCalendarEntity calendar, OffsetDateTime fromDateTime, OffsetDateTime toDateTime) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserCalendarEventEntity.class)
                .add(Restrictions.eq("calendar", calendar));
        return findInInterval(criteria, toUtc(fromDateTime), toUtc(toDateTime));
    }

    @Override
    public List<UserCalendarEventEntity> findByInvitedUserAndInterval(User user, OffsetDateTime fromDateTime, OffsetDateTime toDateTime) {
        // Joining participants yields one row per matching participant, which the distinct
        // transformer later merges.
        DetachedCriteria criteria = DetachedCriteria.forClass(UserCalendarEventEntity.class)
                .createAlias("participants", "participant")
                .add(Restrictions.eq("participant.user", user));
        return findInInterval(criteria, toUtc(fromDateTime), toUtc(toDateTime));
    }

    @Override
    public List<UserCalendarEventEntity> findByResourceIdAndInterval(Long resourceId, LocalDateTime fromDateTimeUtc, LocalDateTime toDateTimeUtc) {
        // Matches bookings by the resource id, not by the entity.
        DetachedCriteria criteria = DetachedCriteria.forClass(UserCalendarEventEntity.class)
                .createAlias("resources", "resource")
                .add(Restrictions.eq("resource.id", resourceId))
                .add(Restrictions.eq("cancelled", false));
        return findInInterval(criteria, fromDateTimeUtc, toDateTimeUtc);
    }

    @Override
    public boolean hasAnyEventWithResource(User user, long resourceId) {
        // Counts all the user's bookings of the resource, past, future and cancelled, with no
        // interval.
        DetachedCriteria criteria = DetachedCriteria.forClass(UserCalendarEventEntity.class)
                .createAlias("resources", "resource")
                .add(Restrictions.eq("resource.id", resourceId))
                .add(Restrictions.eq("owner", user));
        return countByCriteria(criteria) > 0;
    }

    /**
     * An all-day event ends at the end of its end day, so it is compared by day.
     */
    private List<UserCalendarEventEntity> findInInterval(DetachedCriteria criteria, LocalDateTime fromUtc, LocalDateTime toUtc) {
        // The bound is inclusive, so an event starting exactly at the end bound is found.
        if (toUtc != null) {
            criteria.add(Restrictions.le("startDateTimeUTC", toUtc));
        }
        // A repeating event stays because its stored end bounds only its first occurrence. For a
        // from-bound of 14:30, an all-day event must end on or after 00:00 of that day, while a
        // timed one must end at or after 14:30.
        if (fromUtc != null) {
            criteria.add(Restrictions.or(
                    Restrictions.isNotNull("recurrencePattern"),
                    Restrictions.and(Restrictions.eq("allDay", true), Restrictions.ge("endDateTimeUTC", fromUtc.toLocalDate().atStartOfDay())),
                    Restrictions.and(Restrictions.eq("allDay", false), Restrictions.ge("endDateTimeUTC", fromUtc))));
        }
        // The joins can return one event several times. This folds the repeats into one entity
        // each, in memory after the query.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(criteria);
    }

    /**
     * A null bound stays null, which leaves that side of the interval open.
     */
    private static LocalDateTime toUtc(OffsetDateTime dateTime) {
        return dateTime == null ? null : dateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }
}
