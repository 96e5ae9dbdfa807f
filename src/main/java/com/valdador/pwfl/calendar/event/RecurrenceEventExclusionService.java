/*
 * Contract for reading, creating and bulk-deleting recurrence exclusions in their plain form, on
 * top of the generic editable operations for the entity.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.exception.EventNotFoundException;
import com.valdador.pwfl.calendar.exception.RecurrenceEventExclusionNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

public interface RecurrenceEventExclusionService extends EditableService<RecurrenceEventExclusionEntity, Long> {

    List<RecurrenceEventExclusion> getRecurrenceEventExclusionsForEvent(Long eventId) throws EventNotFoundException;

    RecurrenceEventExclusion getRecurrenceEventExclusion(Long id) throws RecurrenceEventExclusionNotFoundException;

    /**
     * Creation requires the user to own the referenced event and both start and end times to be
     * set, and each failure has its own exception.
     */
    RecurrenceEventExclusion createRecurrenceEventExclusion(User user, RecurrenceEventExclusion recurrenceEventExclusion) throws EventNotFoundException, UnauthorizedEventOperationException, EmptyPropertyException;

    /**
     * Removes every exclusion of one event after checking that the event exists.
     */
    void deleteAllRecurrenceEventExclusionsForEvent(Long eventId) throws EventNotFoundException;
}
