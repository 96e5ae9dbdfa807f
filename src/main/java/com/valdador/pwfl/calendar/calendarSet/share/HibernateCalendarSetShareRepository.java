/*
 * Stores and queries calendar set shares through Hibernate, converting with
 * CalendarSetSharePersistenceMapper. Reads filter by set id or load by share id; save maps,
 * persists and maps back; delete removes only an existing row. exists resolves a user or group
 * share target into its entity with the finders and counts matching rows for the set.
 */
package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;
import com.valdador.pwfl.calendar.calendarSet.domain.share.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Primary makes Spring pick this bean when several candidates implement the repository interface.
 */
@Repository
@Primary
@RequiredArgsConstructor
class HibernateCalendarSetShareRepository extends HibernateEditableDao<CalendarSetShareEntity, Long>
        implements CalendarSetShareRepository {
    private final CalendarSetSharePersistenceMapper mapper;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;

    @Override
    @Transactional
    public List<CalendarSetShare> findByCalendarSetId(CalendarSetId calendarSetId) {
        val criteria = DetachedCriteria.forClass(CalendarSetShareEntity.class)
                .add(Restrictions.eq("calendarSet.id", calendarSetId.id()));
        return findByCriteria(criteria).stream()
                .map(mapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public Optional<CalendarSetShare> findById(CalendarSetShareId calendarSetShareId) {
        return Optional.ofNullable(get(calendarSetShareId.id()))
                .map(mapper::toDomain);
    }

    @Override
    @Transactional
    public CalendarSetShare save(CalendarSetShare calendarSetShare) {
        var calendarSetShareEntity = mapper.toEntity(calendarSetShare);
        save(calendarSetShareEntity);
        // Mapping back from the saved instance passes state set by the save, such as the generated
        // id, to the caller.
        return mapper.toDomain(calendarSetShareEntity);
    }

    @Override
    @Transactional
    public void delete(CalendarSetShareId calendarSetShareId) {
        var entity = get(calendarSetShareId.id());
        // A missing id is ignored rather than treated as an error.
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    @Transactional
    public boolean exists(CalendarSetId calendarSetId, ShareTarget shareTarget) {
        val criteria = DetachedCriteria.forClass(CalendarSetShareEntity.class)
                .add(Restrictions.eq("calendarSet.id", calendarSetId.id()));
        // The target is turned into its entity and compared by association, adding a user or a
        // group condition depending on the target type.
        if (shareTarget instanceof User user) {
            criteria.add(Restrictions.eq("user", userFinder.findByUserName(user.userId())));
        }
        if (shareTarget instanceof Group group) {
            criteria.add(Restrictions.eq("group", userGroupFinder.findByName(group.groupId())));
        }
        // Any positive count means the set is already shared with this target.
        return countByCriteria(criteria) > 0;
    }
}
