/*
 * Finds the stored share link of a user's default calendar, either by the user or by the link id.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.Optional;

interface DefaultCalendarShareLinkEntityDao extends EditableDao<DefaultCalendarShareLinkEntity, Long> {
    Optional<DefaultCalendarShareLinkEntity> findOneByUser(User user);

    Optional<DefaultCalendarShareLinkEntity> findOneByShareLinkId(String shareLinkId);
}
