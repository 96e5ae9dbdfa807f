/*
 * Stores and queries process resource reservations through Hibernate, converting between the
 * domain ProcessResourceReservation and its entity with the persistence mapper on every read and
 * write. Saving maps the domain object to an entity, persists it with the inherited DAO save and
 * maps it back. Lookups and deletes go through the inherited get, and period searches build a
 * criteria query over the resource and the time range.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
class HibernateProcessResourceReservationRepository
        extends HibernateEditableDao<ProcessResourceReservationEntity, Long>
        implements ProcessResourceReservationRepository {

    private final ProcessResourceReservationPersistenceMapper mapper;

    @Override
    @Transactional
    public ProcessResourceReservation save(ProcessResourceReservation processResourceReservation) {
        // The mapper builds the entity without an id.
        ProcessResourceReservationEntity entity = mapper.toEntity(processResourceReservation);
        save(entity);
        // The saved entity, not the argument, is mapped back, so any id set on it during save
        // reaches the caller; the facade returns that id.
        return mapper.toDomain(entity);
    }

    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<ProcessResourceReservation> findByResourceIdAndPeriod(CalendarResourceId resourceId, Period period) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ProcessResourceReservationEntity.class);
        // Only rows of the given resource are considered; resourceId must not be null because its
        // id is read directly.
        criteria.add(Restrictions.eq("calendarResource.id", resourceId.id()));

        // All-day reservations are matched by date only
        Conjunction allDayCondition = Restrictions
                .and(Restrictions.eq("allDay", true));
        // Both bounds are inclusive and cut to midnight: for a query from 15:00 on day D to 09:30
        // on day D+2, an all-day row matches when it starts at or before D+2 00:00 and ends at or
        // after D 00:00.
        allDayCondition
                .add(Restrictions.le("startDateTimeUTC", period.endDateTimeUtc().toLocalDate().atStartOfDay()));
        allDayCondition
                .add(Restrictions.ge("endDateTimeUTC", period.startDateTimeUtc().toLocalDate().atStartOfDay()));

        Conjunction notAllDayCondition = Restrictions
                .and(Restrictions.eq("allDay", false));
        // Timed rows use the exact period: a row from 10:00 to 14:00 on day D misses a query
        // starting at 15:00 that day, while one ending exactly at 15:00 still matches because ge
        // is inclusive.
        notAllDayCondition
                .add(Restrictions.le("startDateTimeUTC", period.endDateTimeUtc()));
        notAllDayCondition
                .add(Restrictions.ge("endDateTimeUTC", period.startDateTimeUtc()));

        // Only one branch can apply to a row, since allDay is a single non-null boolean.
        criteria.add(Restrictions.or(allDayCondition, notAllDayCondition));

        return findByCriteria(criteria)
                .stream()
                .map(mapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public Optional<ProcessResourceReservation> findById(ProcessResourceReservationId processResourceReservationId) {
        // A null from get becomes an empty Optional.
        ProcessResourceReservationEntity entity = get(processResourceReservationId.id());
        return Optional.ofNullable(entity).map(mapper::toDomain);
    }

    @Override
    @Transactional
    public void delete(ProcessResourceReservationId processResourceReservationId) {
        ProcessResourceReservationEntity entity = get(processResourceReservationId.id());
        // Deleting an id with no row does nothing rather than failing.
        if (entity != null) {
            delete(entity);
        }
    }
}
