/*
 * Persistence access for exclusions, adding a lookup of every exclusion attached to one event id.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface RecurrenceEventExclusionEntityDao extends EditableDao<RecurrenceEventExclusionEntity, Long> {
    List<RecurrenceEventExclusionEntity> findByEventId(Long eventId);
}
