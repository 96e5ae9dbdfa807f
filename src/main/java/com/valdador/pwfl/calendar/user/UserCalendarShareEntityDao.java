/*
 * Data access for user calendar shares by Long id; adds nothing beyond EditableDao.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.support.EditableDao;

interface UserCalendarShareEntityDao extends EditableDao<UserCalendarShareEntity, Long> {
}
