package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

interface ExternalCalendarEntityDao extends EditableDao<ExternalCalendarEntity, Long> {

    /**
     * Returns {@link ExternalCalendarEntity} objects which every {@link User}
     * might see either as {@link ExternalCalendarEntity} owner or when
     * {@link ExternalCalendarEntity} is shared with him.
     *
     * @param user user which tries to access {@link ExternalCalendarEntity}
     * @return list of {@link ExternalCalendarEntity} objects
     */
    List<ExternalCalendarEntity> findByUser(User user);
}
