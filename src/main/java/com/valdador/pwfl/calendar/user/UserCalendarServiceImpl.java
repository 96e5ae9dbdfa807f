/*
 * Serves calendars of type USER on top of the DAO held by EditableServiceImpl, mapping entities
 * through UserCalendarMapper, which also works out each user's UserCalendarAccessLevel. Reads go
 * through getEntity, and getCalendar turns a NONE level into an exception before any events are
 * loaded. Deletion and share-link changes go through getOwnedEntity instead. Event lists come from
 * the event DAO and are passed to EventRruleHelper, which expands repeating events over the
 * requested window. A share link is a random UUID stored on the calendar, and buildIcalCalendar
 * finds the calendar by it alone to feed IcalCalendarBuilder.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.exception.CalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntityDao;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * User calendars: their owner and the users they are shared with see them and their events; only
 * the owner deletes or shares them by link.
 */
@Service
@Transactional
class UserCalendarServiceImpl extends EditableServiceImpl<UserCalendarEntity, Long, UserCalendarEntityDao> implements UserCalendarService {

    private final UserCalendarEventEntityDao eventDao;
    private final UserCalendarMapper calendarMapper;
    private final EventRruleHelper eventRruleHelper;
    private final IcalCalendarBuilder icalCalendarBuilder;
    private final CalendarResourceGroupEntityDao resourceGroupDao;
    private final MessageHelperBean messageHelper;

    /**
     * Sets the inherited dao field along with this class's own collaborators.
     */
    @Autowired
    UserCalendarServiceImpl(UserCalendarEntityDao dao, UserCalendarEventEntityDao eventDao, UserCalendarMapper calendarMapper,
                            EventRruleHelper eventRruleHelper, IcalCalendarBuilder icalCalendarBuilder,
                            CalendarResourceGroupEntityDao resourceGroupDao,
                            MessageHelperBean messageHelper) {
        this.dao = dao;
        this.eventDao = eventDao;
        this.calendarMapper = calendarMapper;
        this.eventRruleHelper = eventRruleHelper;
        this.icalCalendarBuilder = icalCalendarBuilder;
        this.resourceGroupDao = resourceGroupDao;
        this.messageHelper = messageHelper;
    }

    @Override
    public CalendarType calendarType() {
        return CalendarType.USER;
    }

    @Override
    public List<UserCalendar> getCalendars(User user) {
        // Each calendar is mapped for the asking user, so the access level it carries is his.
        return dao.findByUser(user).stream()
                .map(entity -> calendarMapper.toUserCalendar(entity, user))
                .toList();
    }

    @Override
    public UserCalendar getCalendar(Long id, User user) {
        // The mapper works out the user's access level, and NONE is refused here. This also guards
        // the event listing, which calls this method first.
        UserCalendar calendar = calendarMapper.toUserCalendar(getEntity(id), user);
        if (calendar.getAccessLevel() == UserCalendarAccessLevel.NONE) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_dostepu_do_kalendarza", user.getUserName(), calendar.getName()));
        }
        return calendar;
    }

    @Override
    public UserCalendar createCalendar(Calendar calendar) {
        validate(calendar);
        // The given calendar is cast to UserCalendar, so any other Calendar type fails here. Its
        // resource group ids are resolved before the save, and an unknown id stops it.
        UserCalendarEntity entity = calendarMapper.toUserCalendarEntity((UserCalendar) calendar,
                getResourceGroups(((UserCalendar) calendar).getResourceGroupsIds()));
        dao.save(entity);
        // The result is mapped as the owner sees it.
        return calendarMapper.toUserCalendar(entity, entity.getOwner());
    }

    @Override
    public UserCalendar updateCalendar(long id, Calendar calendar) {
        validate(calendar);
        UserCalendarEntity entity = getEntity(id);
        // Only the name (trimmed), the color and the resource groups change; a null id list sets
        // the groups to null.
        entity.setName(calendar.getName().trim());
        entity.setColor(calendar.getColor());
        entity.setResourceGroups(getResourceGroups(((UserCalendar) calendar).getResourceGroupsIds()));
        dao.update(entity);
        return calendarMapper.toUserCalendar(entity, entity.getOwner());
    }

    @Override
    public void deleteCalendar(Long id, User user) {
        UserCalendarEntity entity = getOwnedEntity(id, user);
        // The calendar entity cascades removal only to its shares. Its events, fetched with no
        // interval bounds, are therefore deleted one by one before the calendar itself.
        eventDao.findByCalendarAndInterval(entity, null, null).forEach(eventDao::delete);
        dao.delete(entity);
    }

    /**
     * User calendars have no translations: the field is the calendar's own.
     */
    @Override
    public String getCalendarTranslation(Long id, TranslatedFieldType fieldType, Locale locale) {
        return getEntity(id).getName();
    }

    @Override
    public List<UserCalendarEvent> getEventsForCalendarByInterval(Long calendarId, User user, OffsetDateTime fromDateTime, OffsetDateTime toDateTime) {
        // Called first for its access check. The entity is then loaded again for the event query,
        // events are mapped with the user's view of the calendar, and repeating ones are expanded
        // over the window.
        UserCalendar calendar = getCalendar(calendarId, user);
        List<UserCalendarEvent> events = eventDao.findByCalendarAndInterval(getEntity(calendarId), fromDateTime, toDateTime).stream()
                .map(entity -> calendarMapper.toUserCalendarEvent(entity, calendar))
                .toList();
        return eventRruleHelper.handleRecurrenceEvents(events, fromDateTime, toDateTime);
    }

    /**
     * Events that the user may not see keep their time but lose their title and description.
     */
    @Override
    public List<UserCalendarEvent> getEventsForResourceByPeriod(Long resourceId, User user, Period period) {
        // For an all-day period the end moves one day forward so the last day is included: a
        // period ending at midnight of day 5 queries up to midnight of day 6. The same widened
        // window, given UTC offsets, bounds the recurrence expansion.
        var toDateTime = period.allDay() ? period.endDateTimeUtc().plusDays(1) : period.endDateTimeUtc();
        List<UserCalendarEvent> events = eventDao.findByResourceIdAndInterval(resourceId, period.startDateTimeUtc(), toDateTime).stream()
                .map(entity -> canSee(entity, user) ? calendarMapper.toUserCalendarEvent(entity) : hidden(entity))
                .toList();
        return eventRruleHelper.handleRecurrenceEvents(events, period.startDateTimeUtc().atOffset(ZoneOffset.UTC), toDateTime.atOffset(ZoneOffset.UTC));
    }

    @Override
    public String generateShareLink(Long calendarId, User user) {
        UserCalendarEntity entity = getOwnedEntity(calendarId, user);
        // An existing link id is returned unchanged, so repeated calls give the same link. A new
        // one is a random UUID saved on the calendar.
        if (entity.getShareLinkId() == null) {
            entity.setShareLinkId(UUID.randomUUID().toString());
            dao.update(entity);
        }
        return entity.getShareLinkId();
    }

    @Override
    public void deleteShareLink(Long calendarId, User user) {
        UserCalendarEntity entity = getOwnedEntity(calendarId, user);
        // Clearing the id means the old link no longer finds a calendar in buildIcalCalendar.
        entity.setShareLinkId(null);
        dao.update(entity);
    }

    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(String shareLinkId) {
        // The calendar is found by its link id alone, with no user involved. The feed holds the
        // events fetched with no interval bounds.
        if (shareLinkId == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        }
        UserCalendarEntity entity = Optional.ofNullable(dao.findOneByProperty("shareLinkId", shareLinkId))
                .orElseThrow(() -> new UserCalendarNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)));
        UserCalendar calendar = calendarMapper.toUserCalendar(entity);
        return icalCalendarBuilder.buildIcalCalendar(eventDao.findByCalendarAndInterval(entity, null, null).stream()
                .map(event -> calendarMapper.toUserCalendarEvent(event, calendar))
                .toList());
    }

    /**
     * True for the event's owner or a participant. Otherwise it is true only when the event's
     * calendar gives the user a level other than NONE, so an event with no calendar is hidden.
     */
    private boolean canSee(UserCalendarEventEntity event, User user) {
        if (event.getOwner().equals(user)
                || (event.getParticipants() != null && event.getParticipants().stream().anyMatch(p -> user.equals(p.getUser())))) {
            return true;
        }
        return event.getCalendar() != null
                && calendarMapper.toUserCalendar(event.getCalendar(), user).getAccessLevel() != UserCalendarAccessLevel.NONE;
    }

    /**
     * Keeps the event's times from the mapper, replaces the title with a generic message and drops
     * the description.
     */
    private UserCalendarEvent hidden(UserCalendarEventEntity entity) {
        UserCalendarEvent event = calendarMapper.toUserCalendarEvent(entity);
        event.setTitle(messageHelper.getMessage("Wydarzenie"));
        event.setDescription(null);
        return event;
    }

    /**
     * Requires a non-blank name and an owner, and each failure names the missing field.
     */
    private void validate(Calendar calendar) {
        if (StringUtils.isBlank(calendar.getName())) {
            throw new EmptyPropertyCalendarException("name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")), calendar);
        }
        if (calendar.getOwner() == null) {
            throw new EmptyPropertyCalendarException("owner",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Wlasciciel")), calendar);
        }
    }

    private List<CalendarResourceGroupEntity> getResourceGroups(List<Long> ids) {
        // A null id list gives null. Otherwise every id must name an existing group, and the
        // result keeps the given order.
        return ids == null ? null : ids.stream()
                .map(id -> Optional.ofNullable(resourceGroupDao.get(id))
                        .orElseThrow(() -> new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", id))))
                .toList();
    }

    /**
     * A missing id throws CalendarNotFoundException rather than returning null.
     */
    private UserCalendarEntity getEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new CalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)));
    }

    /**
     * Used for deletion and for share-link changes. Anyone other than the owner gets an exception,
     * whatever his access level.
     */
    private UserCalendarEntity getOwnedEntity(Long id, User user) {
        UserCalendarEntity entity = getEntity(id);
        if (!entity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getName()));
        }
        return entity;
    }
}
