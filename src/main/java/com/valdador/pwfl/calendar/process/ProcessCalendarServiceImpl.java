/*
 * Creates, reads, updates and deletes process calendars, checking access against their owner and
 * shares. A write runs validate, then copies the domain calendar onto a new or loaded entity with
 * ProcessCalendarMapper, stores it through the DAO and maps the entity back. Every public method
 * runs in a transaction, and each lookup by id goes through getEntity, so an unknown id raises
 * ProcessCalendarNotFoundException. The Calendar passed in must be a ProcessCalendar, because it
 * is cast without a check.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Process calendars: their owner and the users they are shared with see them; only the owner
 * deletes them.
 */
@Service
@Transactional
class ProcessCalendarServiceImpl extends EditableServiceImpl<ProcessCalendarEntity, Long, ProcessCalendarEntityDao>
        implements ProcessCalendarService {

    private final ProcessCalendarMapper calendarMapper;
    private final ProcessCalendarTranslationDao translationDao;
    private final MessageHelperBean messageHelper;

    /**
     * dao is not declared here; it is the field inherited from EditableServiceImpl.
     */
    @Autowired
    ProcessCalendarServiceImpl(ProcessCalendarEntityDao dao, ProcessCalendarMapper calendarMapper, ProcessCalendarTranslationDao translationDao,
                               MessageHelperBean messageHelper) {
        this.dao = dao;
        this.calendarMapper = calendarMapper;
        this.translationDao = translationDao;
        this.messageHelper = messageHelper;
    }

    @Override
    public CalendarType calendarType() {
        return CalendarType.PROCESS;
    }

    @Override
    public List<ProcessCalendar> getCalendars(User user) {
        // The access filter is applied in the query by findByUser.
        return dao.findByUser(user).stream().map(calendarMapper::toProcessCalendar).toList();
    }

    @Override
    public ProcessCalendar getCalendar(Long id, User user) {
        ProcessCalendarEntity entity = getEntity(id);
        // A null share list counts as empty. A share matches when it names the user or one of his
        // groups; a share whose group is null can match only by user.
        boolean shared = Optional.ofNullable(entity.getShares()).orElse(List.of()).stream()
                .anyMatch(share -> user.equals(share.getUser()) || share.getGroup() != null && user.getGroups().contains(share.getGroup()));
        if (!entity.getOwner().equals(user) && !shared) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_dostepu_do_kalendarza", user.getUserName(), entity.getName()));
        }
        return calendarMapper.toProcessCalendar(entity);
    }

    @Override
    public ProcessCalendar createCalendar(Calendar calendar) {
        validate(calendar);
        ProcessCalendarEntity entity = new ProcessCalendarEntity();
        // The owner is set only when the calendar is created; copyToEntity never writes it, so
        // updates keep the first owner.
        entity.setOwner(calendar.getOwner());
        calendarMapper.copyToEntity((ProcessCalendar) calendar, entity);
        dao.save(entity);
        return calendarMapper.toProcessCalendar(entity);
    }

    @Override
    public ProcessCalendar updateCalendar(long id, Calendar calendar) {
        validate(calendar);
        // The id argument selects the row; any id carried inside the calendar is ignored.
        ProcessCalendarEntity entity = getEntity(id);
        calendarMapper.copyToEntity((ProcessCalendar) calendar, entity);
        dao.update(entity);
        return calendarMapper.toProcessCalendar(entity);
    }

    @Override
    public void deleteCalendar(Long id, User user) {
        ProcessCalendarEntity entity = getEntity(id);
        if (!entity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getName()));
        }
        // Deleting cascades to the calendar's criteria, shares and translations.
        dao.delete(entity);
    }

    @Override
    public String getCalendarTranslation(Long id, TranslatedFieldType fieldType, Locale locale) {
        // The entity is loaded first so that an unknown id raises the not-found exception.
        return translationDao.getProcessCalendarTranslation(getEntity(id).getId(), fieldType, locale);
    }

    /**
     * The name, the process definition and the start variable are required, and they are checked
     * in that order, so only the first missing one is reported. The end variable and the duration
     * may be empty.
     */
    private void validate(Calendar calendar) {
        ProcessCalendar processCalendar = (ProcessCalendar) calendar;
        if (StringUtils.isBlank(calendar.getName())) {
            throw new EmptyPropertyCalendarException("name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")), calendar);
        }
        if (StringUtils.isBlank(processCalendar.getProcessDefId())) {
            throw new EmptyPropertyCalendarException("processDefId",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Proces")), calendar);
        }
        if (StringUtils.isBlank(processCalendar.getVariableIdStartDateTime())) {
            throw new EmptyPropertyCalendarException("variableIdStartDateTime",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Data_rozpoczecia")), calendar);
        }
    }

    private ProcessCalendarEntity getEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ProcessCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)));
    }
}
