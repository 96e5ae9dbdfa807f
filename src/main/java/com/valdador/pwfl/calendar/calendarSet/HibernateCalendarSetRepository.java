/*
 * Stores and queries calendar sets through Hibernate, converting between the domain CalendarSet
 * and CalendarSetEntity with CalendarSetPersistenceMapper on every read and write. Lookups use
 * Criteria queries, by owner and shares, by name and owner, or by share link, or direct get calls
 * by id. Writes map the domain object to an entity, then save or merge it; delete loads the entity
 * first and removes it only if found.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
class HibernateCalendarSetRepository extends HibernateEditableDao<CalendarSetEntity, Long>
        implements CalendarSetRepository {
    private final CalendarSetPersistenceMapper mapper;

    @Override
    @Transactional
    public List<CalendarSet> findByUser(User user) {
        val detachedCriteria = DetachedCriteria.forClass(CalendarSetEntity.class);

        // sets owned by the user or shared with the user directly or with one of the user's groups
        detachedCriteria.createAlias("shares", "shares", JoinType.LEFT_OUTER_JOIN);
        detachedCriteria.add(
                Restrictions.or(
                        Restrictions.eq("owner", user),
                        Restrictions.eq("shares.user", user),
                        Restrictions.in("shares.group", user.getGroups())
                )
        );
        // The join yields one row per share, so a set with three shares matching the filter would
        // come back three times; this collapses rows to one per set.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        return findByCriteria(detachedCriteria).stream()
                .map(mapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public Optional<CalendarSet> findById(CalendarSetId calendarSetId) {
        // get returns null when no row has the id, which becomes an empty Optional.
        return Optional.ofNullable(get(calendarSetId.id()))
                .map(mapper::toDomain);
    }

    @Override
    @Transactional
    public CalendarSet save(CalendarSet calendarSet) {
        var calendarSetEntity = mapper.toEntity(calendarSet);
        // The result is mapped back from the same entity instance, so state the save sets on it,
        // such as the generated id, reaches the caller.
        save(calendarSetEntity);
        return mapper.toDomain(calendarSetEntity);
    }

    @Override
    @Transactional
    public void update(CalendarSet calendarSet) {
        var calendarSetEntity = mapper.toEntity(calendarSet);
        // merge copies the state of the freshly built entity onto the persistent row with that id.
        merge(calendarSetEntity);
    }

    @Override
    @Transactional
    public void delete(CalendarSetId calendarSetId) {
        var entity = get(calendarSetId.id());
        // A missing id is ignored rather than treated as an error.
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    @Transactional
    public boolean existsCalendarSetWithSameNameAndOwner(Name name, Owner owner) {
        val detachedCriteria = DetachedCriteria.forClass(CalendarSetEntity.class);
        detachedCriteria.add(Restrictions.eq("name", name.name()));
        detachedCriteria.createAlias("owner", "owner");
        // Joins the owner alias and matches its userName against the owner's userId value.
        detachedCriteria.add(Restrictions.eq("owner.userName", owner.userId()));
        // Only the count is fetched; any positive count means a clash.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public Optional<CalendarSet> findByShareLink(ShareLinkId shareLinkId) {
        val detachedCriteria = DetachedCriteria.forClass(CalendarSetEntity.class);
        detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId.shareLinkId()));
        return Optional.ofNullable(findOne(detachedCriteria))
                .map(mapper::toDomain);
    }

    @Override
    public List<CalendarSet> getAll() {
        // super is needed to reach the DAO's own getAll, since this method overrides it with the
        // same name.
        return super.getAll().stream()
                .map(mapper::toDomain)
                .toList();
    }
}
