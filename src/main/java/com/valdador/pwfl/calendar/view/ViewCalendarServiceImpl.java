/*
 * Creates, reads, updates and deletes view calendars for the calendar API, turning
 * ViewCalendarEntity rows into ViewCalendar models and back. Each lookup by id goes through
 * getEntity, which throws CalendarNotFoundException for an unknown id. Create and update first run
 * validate, then copy the model's settings onto the entity with copyToEntity. Reading one calendar
 * requires the caller to be its owner or a share recipient, directly or through a group. Deleting
 * requires ownership. Error texts come from MessageHelperBean keys.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.exception.CalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * View calendars: their owner and the users they are shared with see them; only the owner deletes
 * them.
 */
@Service
@Transactional
class ViewCalendarServiceImpl extends EditableServiceImpl<ViewCalendarEntity, Long, ViewCalendarEntityDao>
        implements ViewCalendarService {

    private final MessageHelperBean messageHelper;

    /**
     * Constructor injection; dao is the field inherited from EditableServiceImpl.
     */
    ViewCalendarServiceImpl(ViewCalendarEntityDao dao, MessageHelperBean messageHelper) {
        this.dao = dao;
        this.messageHelper = messageHelper;
    }

    @Override
    public CalendarType calendarType() {
        return CalendarType.VIEW;
    }

    @Override
    public List<ViewCalendar> getCalendars(User user) {
        // The dao query does the access filtering: calendars the user owns, plus those shared with
        // the user or with any of the user's groups.
        return dao.findByUser(user).stream().map(ViewCalendarServiceImpl::toViewCalendar).toList();
    }

    @Override
    public ViewCalendar getCalendar(Long id, User user) {
        ViewCalendarEntity entity = getEntity(id);
        // A null shares list counts as empty. A share grants access when its user is the caller,
        // or when its group is set and is one of the caller's groups. A share with neither set
        // grants access to no one.
        boolean shared = Optional.ofNullable(entity.getShares()).orElse(List.of()).stream()
                .anyMatch(share -> user.equals(share.getUser()) || share.getGroup() != null && user.getGroups().contains(share.getGroup()));
        // Ownership or any matching share is enough; otherwise the read is refused with a message
        // that names the user and the calendar.
        if (!entity.getOwner().equals(user) && !shared) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_dostepu_do_kalendarza", user.getUserName(), entity.getName()));
        }
        return toViewCalendar(entity);
    }

    @Override
    public ViewCalendar createCalendar(Calendar calendar) {
        // Validation runs before the entity is built, so an invalid model saves nothing.
        validate(calendar);
        ViewCalendarEntity entity = new ViewCalendarEntity();
        // The owner is set only here; copyToEntity never touches it, so later updates keep the
        // first owner.
        entity.setOwner(calendar.getOwner());
        copyToEntity((ViewCalendar) calendar, entity);
        dao.save(entity);
        return toViewCalendar(entity);
    }

    @Override
    public ViewCalendar updateCalendar(long id, Calendar calendar) {
        // Validation comes before the lookup, so an invalid model is reported even when the id is
        // unknown.
        validate(calendar);
        ViewCalendarEntity entity = getEntity(id);
        copyToEntity((ViewCalendar) calendar, entity);
        dao.update(entity);
        return toViewCalendar(entity);
    }

    @Override
    public void deleteCalendar(Long id, User user) {
        ViewCalendarEntity entity = getEntity(id);
        // Only the owner may delete; being a share recipient, directly or through a group, is not
        // enough.
        if (!entity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getName()));
        }
        // The entity's cascade removes its shares together with it.
        dao.delete(entity);
    }

    /**
     * View calendars keep no translations: the name is their own.
     */
    @Override
    public String getCalendarTranslation(Long id, TranslatedFieldType fieldType, Locale locale) {
        // Only NAME has an answer; other field types throw before the id is looked up, so they
        // fail even for an unknown id.
        if (fieldType != TranslatedFieldType.NAME) {
            throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for ViewCalendarEntity");
        }
        return getEntity(id).getName();
    }

    private void validate(Calendar calendar) {
        // The cast runs before any check, so a Calendar that is not a ViewCalendar fails with
        // ClassCastException rather than a validation error.
        ViewCalendar viewCalendar = (ViewCalendar) calendar;
        // Checks run in the order name, view, start variable, and only the first failure is
        // thrown. isBlank rejects null, empty and whitespace-only text such as "  ".
        if (StringUtils.isBlank(calendar.getName())) {
            throw new EmptyPropertyCalendarException("name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")), calendar);
        }
        if (viewCalendar.getView() == null) {
            throw new EmptyPropertyCalendarException("view",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Widok")), calendar);
        }
        // Only the start variable is required; the end variable, duration and templates may all be
        // empty.
        if (StringUtils.isBlank(viewCalendar.getVariableIdStartDateTime())) {
            throw new EmptyPropertyCalendarException("variableIdStartDateTime",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Data_rozpoczecia")), calendar);
        }
    }

    private ViewCalendarEntity getEntity(Long id) {
        // A null from dao.get becomes CalendarNotFoundException, whose message carries the
        // requested id.
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new CalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)));
    }

    private static ViewCalendar toViewCalendar(ViewCalendarEntity entity) {
        // Copies every column except shares into the model; the duration widens from Integer to
        // Long, with null kept as null.
        return ViewCalendar.builder()
                .id(entity.getId())
                .name(entity.getName())
                .owner(entity.getOwner())
                .shareLinkId(entity.getShareLinkId())
                .color(entity.getColor())
                .view(entity.getView())
                .variableIdStartDateTime(entity.getVariableIdStartDateTime())
                .variableIdEndDateTime(entity.getVariableIdEndDateTime())
                .durationMinutes(entity.getDurationMinutes() == null ? null : entity.getDurationMinutes().longValue())
                .allDay(entity.isAllDay())
                .nameTemplate(entity.getNameTemplate())
                .nameTemplateMonth(entity.getNameTemplateMonth())
                .nameTemplateWeek(entity.getNameTemplateWeek())
                .nameTemplateDay(entity.getNameTemplateDay())
                .descriptionTemplate(entity.getDescriptionTemplate())
                .build();
    }

    /**
     * Copies the calendar's settings onto the entity; its id, owner, shares and share link stay.
     */
    private static void copyToEntity(ViewCalendar calendar, ViewCalendarEntity entity) {
        // The name is trimmed, so "  Team  " becomes "Team"; validate has already ensured it is
        // neither null nor blank.
        entity.setName(calendar.getName().trim());
        entity.setColor(calendar.getColor());
        entity.setView(calendar.getView());
        entity.setVariableIdStartDateTime(calendar.getVariableIdStartDateTime());
        entity.setVariableIdEndDateTime(calendar.getVariableIdEndDateTime());
        // The Long narrows to an int through intValue, with null kept as null; a value outside the
        // int range does not keep its value.
        entity.setDurationMinutes(calendar.getDurationMinutes() == null ? null : calendar.getDurationMinutes().intValue());
        entity.setAllDay(calendar.isAllDay());
        entity.setNameTemplate(calendar.getNameTemplate());
        entity.setNameTemplateMonth(calendar.getNameTemplateMonth());
        entity.setNameTemplateWeek(calendar.getNameTemplateWeek());
        entity.setNameTemplateDay(calendar.getNameTemplateDay());
        entity.setDescriptionTemplate(calendar.getDescriptionTemplate());
    }
}
