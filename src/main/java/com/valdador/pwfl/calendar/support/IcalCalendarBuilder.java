/*
 * Turns a list of events into an ical4j Calendar with product id, version 2.0 and Gregorian scale
 * headers and one VEvent per event. Each event is written as timed or all-day according to its
 * flag and gets a uid and an optional description. A user event with a recurrence definition also
 * gets an RRULE.
 */
package com.valdador.pwfl.calendar.support;

import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import org.springframework.stereotype.Component;

/**
 * Writes calendar events as an iCalendar feed, for calendars shared by link.
 */
@Component
public class IcalCalendarBuilder {

    /**
     * Product identifier written into the PRODID property of every calendar built here.
     */
    private static final String PRODUCT_ID = "-//PlusWorkflow//Calendar//EN";

    /**
     * Timed events are written in UTC; an all-day event as dates, its end day included. A
     * repeating user event carries its rule and is written once.
     */
    public Calendar buildIcalCalendar(List<? extends Event> events) {
        Calendar calendar = new Calendar();
        calendar.getProperties().add(new ProdId(PRODUCT_ID));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);
        for (Event event : events) {
            calendar.getComponents().add(toVEvent(event));
        }
        return calendar;
    }

    private VEvent toVEvent(Event event) {
        try {
            // All-day events are written as basic ISO dates. iCalendar treats a date end as
            // exclusive, so one day is added: an event on days 5 to 6 gets an end of day 7.
            VEvent vEvent = event.isAllDay()
                    ? new VEvent(new Date(event.getStartDateTimeUTC().format(DateTimeFormatter.BASIC_ISO_DATE)),
                            new Date(event.getEndDateTimeUTC().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)), event.getTitle())
                    : new VEvent(utc(event.getStartDateTimeUTC()), utc(event.getEndDateTimeUTC()), event.getTitle());
            // The uid joins the event's class name and id, so events of different classes that
            // share an id stay distinct.
            vEvent.getProperties().add(new Uid(event.getClass().getSimpleName() + "-" + event.getId()));
            if (event.getDescription() != null) {
                vEvent.getProperties().add(new Description(event.getDescription()));
            }
            if (event instanceof UserCalendarEvent userEvent && userEvent.getRecurrenceDefinition() != null) {
                // The recurrence pattern is passed as the rule text, so it must parse as an RRULE
                // value; a parse failure ends in the catch below.
                vEvent.getProperties().add(new RRule(userEvent.getRecurrenceDefinition().recurrencePattern()));
            }
            return vEvent;
        } catch (ParseException e) {
            // Date and rule parse failures are rethrown unchecked, carrying the event's id.
            throw new IllegalArgumentException("Event " + event.getId() + " cannot be written as iCalendar", e);
        }
    }

    /**
     * The LocalDateTime is read as UTC and the DateTime is flagged as UTC, so it is written with a
     * trailing Z rather than in a local zone.
     */
    private static DateTime utc(LocalDateTime dateTime) {
        DateTime result = new DateTime(java.util.Date.from(dateTime.toInstant(ZoneOffset.UTC)));
        result.setUtc(true);
        return result;
    }
}
