/*
 * Data access for view calendar shares by Long id; adds nothing beyond EditableDao.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.support.EditableDao;

interface ViewCalendarShareEntityDao extends EditableDao<ViewCalendarShareEntity, Long> {
}
