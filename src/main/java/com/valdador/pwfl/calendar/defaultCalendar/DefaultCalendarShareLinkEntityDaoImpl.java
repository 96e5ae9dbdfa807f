/*
 * Answers both lookups with a query on a single entity property, turning no match into an empty
 * Optional.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
class DefaultCalendarShareLinkEntityDaoImpl extends HibernateEditableDao<DefaultCalendarShareLinkEntity, Long> implements DefaultCalendarShareLinkEntityDao {

    @Override
    public Optional<DefaultCalendarShareLinkEntity> findOneByUser(User user) {
        // Matches on the entity's user property; a null result from findOneByProperty becomes
        // Optional.empty().
        return Optional.ofNullable(findOneByProperty("user", user));
    }

    @Override
    public Optional<DefaultCalendarShareLinkEntity> findOneByShareLinkId(String shareLinkId) {
        // The share link id is matched as an exact string.
        return Optional.ofNullable(findOneByProperty("shareLinkId", shareLinkId));
    }
}
