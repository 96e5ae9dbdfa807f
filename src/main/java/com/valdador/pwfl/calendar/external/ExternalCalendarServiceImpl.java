/*
 * Serves external calendars whose events come from an iCalendar feed at an http or https address.
 * synchronize runs when a calendar is created, when its address changes, and when a read finds the
 * sync interval has passed. It parses the whole feed before it deletes the stored events and saves
 * the new ones. Reading is open to the owner and to users reached by a share, directly or through
 * a group. Deleting a calendar and managing its share link are for the owner only. A share link id
 * lets buildIcalCalendar export the stored events without a user.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.event.ExternalCalendarEvent;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;
import com.valdador.pwfl.calendar.exception.CalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.EventsFetchException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * External calendars: the feed at the calendar's address is read again when its synchronisation
 * interval has passed, and its events replace the stored ones.
 */
@Service
@Transactional
class ExternalCalendarServiceImpl extends EditableServiceImpl<ExternalCalendarEntity, Long, ExternalCalendarEntityDao>
        implements ExternalCalendarService {

    /**
     * Used only by synchronize and deleteEvents to replace a calendar's event rows.
     */
    private final ExternalCalendarEventEntityDao eventDao;
    private final ExternalCalendarMapper calendarMapper;
    private final IcalCalendarBuilder icalCalendarBuilder;
    private final MessageHelperBean messageHelper;

    @Autowired
    ExternalCalendarServiceImpl(ExternalCalendarEntityDao dao, ExternalCalendarEventEntityDao eventDao, ExternalCalendarMapper calendarMapper,
                                IcalCalendarBuilder icalCalendarBuilder, MessageHelperBean messageHelper) {
        // Fills the dao field inherited from the editable base, which the generic operations use.
        this.dao = dao;
        this.eventDao = eventDao;
        this.calendarMapper = calendarMapper;
        this.icalCalendarBuilder = icalCalendarBuilder;
        this.messageHelper = messageHelper;
    }

    @Override
    public CalendarType calendarType() {
        return CalendarType.EXTERNAL;
    }

    @Override
    public List<ExternalCalendar> getCalendars(User user) {
        return dao.findByUser(user).stream().map(calendarMapper::toExternalCalendar).toList();
    }

    @Override
    public ExternalCalendar getCalendar(Long id, User user) {
        return calendarMapper.toExternalCalendar(getVisibleEntity(id, user));
    }

    @Override
    public ExternalCalendar createCalendar(Calendar calendar) {
        validate(calendar);
        ExternalCalendarEntity entity = calendarMapper.toExternalCalendarEntity((ExternalCalendar) calendar);
        // Clearing the id makes save insert a new row even if the incoming calendar carries an id.
        entity.setId(null);
        // Saved before synchronize so the new events can reference the calendar. With Spring's
        // default rules, an EventsFetchException from a failed fetch rolls this insert back too.
        dao.save(entity);
        synchronize(entity);
        return calendarMapper.toExternalCalendar(entity);
    }

    @Override
    public ExternalCalendar updateCalendar(long id, Calendar calendar) {
        validate(calendar);
        ExternalCalendarEntity entity = getEntity(id);
        ExternalCalendar externalCalendar = (ExternalCalendar) calendar;
        // Compares the trimmed new address with the stored one. A rename or a colour change keeps
        // the stored events; only a new address reads the feed again.
        boolean urlChanged = !externalCalendar.getUrl().trim().equals(entity.getUrl());
        entity.setName(externalCalendar.getName().trim());
        entity.setUrl(externalCalendar.getUrl().trim());
        entity.setColor(externalCalendar.getColor());
        entity.setSyncIntervalMinutes(externalCalendar.getSyncIntervalMinutes());
        dao.update(entity);
        if (urlChanged) {
            synchronize(entity);
        }
        return calendarMapper.toExternalCalendar(entity);
    }

    @Override
    public void deleteCalendar(Long id, User user) {
        // Only the owner may delete; a user reached by a share gets
        // UnauthorizedCalendarOperationException.
        dao.delete(getOwnedEntity(id, user));
    }

    @Override
    public String getCalendarTranslation(Long id, TranslatedFieldType fieldType, Locale locale) {
        ExternalCalendarEntity entity = getEntity(id);
        // Picks the first translation of the field type whose locale equals the request's language
        // code; a Locale of pl_PL matches a row stored as pl. With no match, or no translations at
        // all, the calendar's own name is returned.
        return Optional.ofNullable(entity.getTranslations()).orElse(List.of()).stream()
                .filter(translation -> translation.getTranslatedFieldType() == fieldType && locale.getLanguage().equals(translation.getLocale()))
                .map(ExternalCalendarTranslation::getValue)
                .findFirst()
                .orElse(entity.getName());
    }

    /**
     * Repeating events are given once, as in the feed, when their first occurrence starts before
     * the interval ends.
     */
    @Override
    public List<ExternalCalendarEvent> getEventsForCalendarByInterval(Long calendarId, User user, OffsetDateTime fromDateTime, OffsetDateTime toDateTime) {
        ExternalCalendarEntity entity = getVisibleEntity(calendarId, user);
        // A read can trigger a feed fetch, so it may throw EventsFetchException.
        if (isSynchronizationDue(entity)) {
            synchronize(entity);
        }
        // Null bounds become LocalDateTime.MIN or MAX. Given bounds are moved to UTC to match the
        // stored times, so 10:00+02:00 becomes 08:00.
        LocalDateTime from = fromDateTime == null ? LocalDateTime.MIN : fromDateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        LocalDateTime to = toDateTime == null ? LocalDateTime.MAX : toDateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        // A recurring event passes when its first start is at or before to, whatever from is,
        // because its later occurrences are never expanded. Every other event must overlap [from,
        // to] as Period decides, unless both bounds are null, in which case all events pass.
        return Optional.ofNullable(entity.getEvents()).orElse(List.of()).stream()
                .filter(event -> event.getRecurrencePattern() != null
                        ? !event.getStartDateTimeUTC().isAfter(to)
                        : fromDateTime == null && toDateTime == null
                          || new Period(event.isAllDay(), event.getStartDateTimeUTC(), event.getEndDateTimeUTC()).overlaps(new Period(false, from, to)))
                .map(calendarMapper::toExternalCalendarEvent)
                .toList();
    }

    @Override
    public String generateShareLink(Long calendarId, User user) {
        ExternalCalendarEntity entity = getOwnedEntity(calendarId, user);
        // The link id is created once; later calls return the same id without another update.
        if (entity.getShareLinkId() == null) {
            entity.setShareLinkId(UUID.randomUUID().toString());
            dao.update(entity);
        }
        return entity.getShareLinkId();
    }

    @Override
    public void deleteShareLink(Long calendarId, User user) {
        ExternalCalendarEntity entity = getOwnedEntity(calendarId, user);
        // Clearing the id makes buildIcalCalendar reject the old link.
        entity.setShareLinkId(null);
        dao.update(entity);
    }

    @Override
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(String shareLinkId) {
        // A null link id and an unknown one fail alike: when the lookup returns null, the mapped
        // Optional is empty and the exception is thrown.
        ExternalCalendarEntity entity = Optional.ofNullable(shareLinkId).map(id -> dao.findOneByProperty("shareLinkId", id))
                .orElseThrow(() -> new UserCalendarNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)));
        // Exports the events as stored; no synchronisation runs first.
        return icalCalendarBuilder.buildIcalCalendar(entity.getEvents().stream().map(calendarMapper::toExternalCalendarEvent).toList());
    }

    private boolean isSynchronizationDue(ExternalCalendarEntity entity) {
        // Due when the calendar was never synced, or when an interval is set and the last sync
        // plus that interval is before now. For example, a sync at 10:00 with a 30-minute interval
        // becomes due after 10:30. With a null interval, no further sync happens after the first.
        return entity.getLastSyncTimeUtc() == null || entity.getSyncIntervalMinutes() != null
                && entity.getLastSyncTimeUtc().plusMinutes(entity.getSyncIntervalMinutes()).isBefore(LocalDateTime.now(ZoneOffset.UTC));
    }

    /**
     * Reads the feed at the calendar's address and puts its events in place of the stored ones.
     */
    private void synchronize(ExternalCalendarEntity entity) {
        // Events are collected in a separate list first, so nothing stored changes until the whole
        // feed has been read.
        List<ExternalCalendarEventEntity> events = new ArrayList<>();
        try (InputStream feed = feedUrl(entity.getUrl()).openStream()) {
            for (Object component : new CalendarBuilder().build(feed).getComponents(Component.VEVENT)) {
                events.add(calendarMapper.toExternalCalendarEventEntity(ICalEvent.of((VEvent) component), entity));
            }
        } catch (Exception e) {
            // a parser's message quotes what the address gave, so only a fetch's error is told
            throw new EventsFetchException(messageHelper.getMessage("Nie_mozna_pobrac_wydarzen_z_kalendarza", entity.getName())
                    + (e instanceof ParserException ? "" : ": " + e.getMessage()));
        }
        // Old rows are deleted only after parsing succeeded, so a fetch or parse failure leaves
        // the stored events as they were.
        deleteEvents(entity);
        events.forEach(eventDao::save);
        entity.setEvents(events);
        // The sync time is set even when the feed held no events, which postpones the next fetch
        // by the full interval.
        entity.setLastSyncTimeUtc(LocalDateTime.now(ZoneOffset.UTC));
        dao.update(entity);
    }

    /**
     * A calendar's feed is read over http or https only.
     */
    private static URL feedUrl(String address) throws MalformedURLException {
        // new URL already rejects malformed strings and protocols it does not know. The check
        // below also turns away known ones such as file or ftp, and synchronize reports either
        // case as a fetch error with the exception's message.
        URL url = new URL(address);
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
            throw new MalformedURLException("unknown protocol: " + url.getProtocol());
        }
        return url;
    }

    private void deleteEvents(ExternalCalendarEntity entity) {
        // A calendar with a null event list has nothing to delete.
        Optional.ofNullable(entity.getEvents()).ifPresent(events -> events.forEach(eventDao::delete));
    }

    private void validate(Calendar calendar) {
        // The name is checked first, so a calendar missing both name and address reports the name.
        if (StringUtils.isBlank(calendar.getName())) {
            throw new EmptyPropertyCalendarException("name",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")), calendar);
        }
        // The cast means a calendar of another type fails here with ClassCastException.
        if (StringUtils.isBlank(((ExternalCalendar) calendar).getUrl())) {
            throw new EmptyPropertyCalendarException("url",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Adres_URL")), calendar);
        }
    }

    private ExternalCalendarEntity getEntity(Long id) {
        // An unknown id ends in CalendarNotFoundException, never in a null entity.
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new CalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", id)));
    }

    private ExternalCalendarEntity getVisibleEntity(Long id, User user) {
        ExternalCalendarEntity entity = getEntity(id);
        // Shared when any share names this user, or names a group the user belongs to; a null
        // share list counts as no shares.
        boolean shared = Optional.ofNullable(entity.getShares()).orElse(List.of()).stream()
                .anyMatch(share -> user.equals(share.getUser()) || share.getGroup() != null && user.getGroups().contains(share.getGroup()));
        // The owner passes regardless of shares.
        if (!entity.getOwner().equals(user) && !shared) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_ma_dostepu_do_kalendarza", user.getUserName(), entity.getName()));
        }
        return entity;
    }

    private ExternalCalendarEntity getOwnedEntity(Long id, User user) {
        ExternalCalendarEntity entity = getEntity(id);
        // Shares do not count here: only the owner passes.
        if (!entity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getName()));
        }
        return entity;
    }
}
