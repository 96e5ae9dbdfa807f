/*
 * Service that reads, creates and deletes recurrence exclusions. It resolves the referenced event
 * first, so an unknown event id fails with EventNotFoundException instead of giving an empty
 * result. The class-level transaction wraps each public call, so a create or a bulk delete runs as
 * one unit. Exclusion persistence goes through the inherited dao field, which is set by setter
 * injection, while event lookups use the constructor-injected eventDao. Error texts are localized
 * through messageHelper, with the offending id or name passed as arguments.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.exception.EventNotFoundException;
import com.valdador.pwfl.calendar.exception.RecurrenceEventExclusionNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"recurrenceEventExclusionMapper", "messageHelper", "eventDao"}), @Autowired}))
public class RecurrenceEventExclusionServiceImpl extends EditableServiceImpl<RecurrenceEventExclusionEntity, Long, RecurrenceEventExclusionEntityDao> implements RecurrenceEventExclusionService {
    private final RecurrenceEventExclusionMapper recurrenceEventExclusionMapper;
    private final MessageHelperBean messageHelper;
    private final UserCalendarEventEntityDao eventDao;

    // Fills the dao field declared in the superclass, which is not one of the final fields set by
    // the constructor.
    @Autowired
    public void setDao(RecurrenceEventExclusionEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<RecurrenceEventExclusion> getRecurrenceEventExclusionsForEvent(Long eventId) {
        UserCalendarEventEntity userCalendarEventEntity = getUserCalendarEventEntity(eventId);
        return dao.findByEventId(userCalendarEventEntity.getId()).stream()
                .map(recurrenceEventExclusionMapper::toRecurrenceEventExclusion)
                .toList();
    }

    @Override
    public RecurrenceEventExclusion getRecurrenceEventExclusion(Long id) {
        // A null from dao.get becomes RecurrenceEventExclusionNotFoundException, which is
        // unchecked because orElseThrow is used here without a throws clause.
        RecurrenceEventExclusionEntity recurrenceEventExclusionEntity = Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new RecurrenceEventExclusionNotFoundException(messageHelper.getMessage("Nie_znaleziono_wykluczenia_wydarzenia_o_podanym_id", id)));
        return recurrenceEventExclusionMapper.toRecurrenceEventExclusion(recurrenceEventExclusionEntity);
    }

    @Override
    public RecurrenceEventExclusion createRecurrenceEventExclusion(User user, RecurrenceEventExclusion recurrenceEventExclusion) throws EventNotFoundException, UnauthorizedEventOperationException, EmptyPropertyException {
        UserCalendarEventEntity recurrenceEvent = getUserCalendarEventEntity(recurrenceEventExclusion.getEventId());

        // Ownership is checked before the dates are validated, so a non-owner gets
        // UnauthorizedEventOperationException even when the exclusion is incomplete; the
        // comparison relies on User.equals.
        if (!recurrenceEvent.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_wydarzenia", user.getUserName(), recurrenceEvent.getName()));
        }

        validate(recurrenceEventExclusion);

        // The event entity loaded above is attached, not the raw eventId. Mapping back after save
        // reads any id that saving assigned.
        RecurrenceEventExclusionEntity recurrenceEventExclusionEntity = recurrenceEventExclusionMapper.toRecurrenceEventExclusionEntity(recurrenceEventExclusion, recurrenceEvent);
        dao.save(recurrenceEventExclusionEntity);

        return recurrenceEventExclusionMapper.toRecurrenceEventExclusion(recurrenceEventExclusionEntity);
    }

    @Override
    public void deleteAllRecurrenceEventExclusionsForEvent(Long eventId) {
        UserCalendarEventEntity userCalendarEventEntity = getUserCalendarEventEntity(eventId);
        // Exclusions are deleted one at a time inside the surrounding transaction; an event with
        // no exclusions leaves nothing to delete.
        dao.findByEventId(userCalendarEventEntity.getId())
                .forEach(recurrenceEventExclusionEntity -> this.dao.delete(recurrenceEventExclusionEntity));
    }

    // Turns a null from eventDao.get into EventNotFoundException. Because no throws clause is
    // needed here, that exception is unchecked.
    private UserCalendarEventEntity getUserCalendarEventEntity(Long id) {
        return Optional.ofNullable(eventDao.get(id))
                .orElseThrow(() -> new EventNotFoundException(messageHelper.getMessage("Wydarzenie_o_podanym_id_nie_istnieje", id)));
    }

    private void validate(RecurrenceEventExclusion recurrenceEventExclusion) {
        // Start is checked before end, so when both are missing only startDateTime is reported;
        // the reported property names drop the UTC suffix of the fields.
        if (recurrenceEventExclusion.getStartDateTimeUTC() == null) {
            throw new EmptyPropertyException("startDateTime", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Data_rozpoczecia")));
        }
        if (recurrenceEventExclusion.getEndDateTimeUTC() == null) {
            throw new EmptyPropertyException("endDateTime", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Data_zakonczenia")));
        }
    }
}
