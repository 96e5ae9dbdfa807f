/*
 * Persists calendar sets through Hibernate, translating each domain CalendarSet to
 * CalendarSetEntity with CalendarSetPersistenceMapper before a write and back after a read. The
 * inherited DAO operations findByCriteria, get, save, update and delete do the actual storage.
 * Each method shown is @Transactional, so the mapper reads the calendars collection while a
 * session is still open. Reads never return entities, so callers only ever see domain objects.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@AllArgsConstructor
class HibernateCalendarSetRepository extends HibernateEditableDao<CalendarSetEntity, Long> implements CalendarSetRepository {

    private final CalendarSetPersistenceMapper mapper;

    @Override
    @Transactional
    public List<CalendarSet> findByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarSetEntity.class);
        detachedCriteria.add(Restrictions.eq("owner", user));
        // Collapses repeated root rows in the result so that each owned set is mapped once.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        return findByCriteria(detachedCriteria).stream()
                .map(mapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public Optional<CalendarSet> findById(CalendarSetId calendarSetId) {
        // get yields null for an unknown id, which becomes an empty Optional instead of a failure.
        return Optional.ofNullable(get(calendarSetId.id())).map(mapper::toDomain);
    }

    @Override
    @Transactional
    public CalendarSet save(CalendarSet calendarSet) {
        CalendarSetEntity calendarSetEntity = mapper.toEntity(calendarSet);
        // Calls the inherited entity overload, not this method, because the argument is a
        // CalendarSetEntity.
        save(calendarSetEntity);
        // Maps the same instance that was passed to save, so an id assigned while saving is
        // carried into the returned set.
        return mapper.toDomain(calendarSetEntity);
    }

    @Override
    @Transactional
    public void update(CalendarSet calendarSet) {
        CalendarSetEntity calendarSetEntity = mapper.toEntity(calendarSet);
        // The entity is rebuilt from the domain object, so the stored row is chosen by the id it
        // carries.
        update(calendarSetEntity);
    }

    @Override
    @Transactional
    public void delete(CalendarSetId calendarSetId) {
        CalendarSetEntity calendarSetEntity = get(calendarSetId.id());
        // An id with no stored row is ignored silently, so deleting twice does not throw.
        if(calendarSetEntity != null){
            delete(calendarSetEntity);
        }
    }
}
