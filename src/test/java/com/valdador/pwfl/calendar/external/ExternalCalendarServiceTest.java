/*
 * Serves an iCalendar feed from a local JDK HTTP server and creates an external calendar that
 * points at it; the service reads the feed when the calendar is created. The test then asks for
 * events in a window and with only a start bound. It also checks four refusals: a lookup by a
 * foreign user, a feed that answers 404, a file URL, and a page that is not a calendar. The server
 * runs on a free port picked at start and is stopped in finally, after the context has closed.
 */
package com.valdador.pwfl.calendar.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.exception.EventsFetchException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class ExternalCalendarServiceTest {

    /**
     * A fresh directory for each test, used for the file URL case.
     */
    @TempDir
    Path dir;

    /**
     * The feed holds two events: a timed one early in the month, and an all-day one whose DTEND,
     * as iCalendar defines it, is the day after its last day. Lines end in CRLF, as that format
     * requires.
     */
    private static final String FEED = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//test//EN",
            "BEGIN:VEVENT", "UID:1", "DTSTAMP:20260101T000000Z", "DTSTART:20260310T080000Z", "DTEND:20260310T090000Z", "SUMMARY:Review", "END:VEVENT",
            "BEGIN:VEVENT", "UID:2", "DTSTAMP:20260101T000000Z", "DTSTART;VALUE=DATE:20260320", "DTEND;VALUE=DATE:20260322", "SUMMARY:Trip", "END:VEVENT",
            "END:VCALENDAR", "");

    @Test
    void theFeedIsReadOnCreationAndItsEventsAreGivenByInterval() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the feed URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // One handler answers every path: feed.ics gets the feed, missing.ics gets a 404, and any
        // other path gets a 200 with a short text body that is not a calendar.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/feed.ics") ? FEED : "secret=42").getBytes();
            // The content length is the body's byte count, and a 404 still carries the body.
            exchange.sendResponseHeaders(path.equals("/missing.ics") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String feed = "http://localhost:" + server.getAddress().getPort() + "/feed.ics";
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(CalendarTestContext.class);
            // Only the external and support packages are scanned here, without start, so the event
            // notification exclusion that start applies is not in play.
            context.scan("com.valdador.pwfl.calendar.external", "com.valdador.pwfl.calendar.support");
            context.refresh();
            ExternalCalendarService service = context.getBean(ExternalCalendarService.class);
            TransactionTemplate transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
            // The owner is saved in a transaction of its own before the calendar refers to it.
            User owner = transaction.execute(status -> {
                User user = new User("ext-" + UUID.randomUUID());
                context.getBean(SessionFactory.class).getCurrentSession().save(user);
                return user;
            });

            // Creating the calendar fetches the feed, so the server has to be running by this
            // point.
            ExternalCalendar created = (ExternalCalendar) service.createCalendar(ExternalCalendar.builder()
                    .name("Holidays").owner(owner).url(feed).syncIntervalMinutes(60).build());
            // The window starts mid-month, after the timed event, so only the all-day trip falls
            // inside it.
            var march = service.getEventsForCalendarByInterval(created.getId(), owner,
                    OffsetDateTime.of(2026, 3, 15, 0, 0, 0, 0, ZoneOffset.UTC), OffsetDateTime.of(2026, 3, 31, 0, 0, 0, 0, ZoneOffset.UTC));

            assertEquals(1, march.size());
            Event trip = march.get(0);
            assertEquals("Trip", trip.getTitle());
            assertTrue(trip.isAllDay());
            // The trip's DTEND is two days after its start, yet its end is given as midnight
            // starting its last day, one day before DTEND.
            assertEquals(LocalDateTime.of(2026, 3, 21, 0, 0), trip.getEndDateTimeUTC());
            // with only a start bound, an event that ended before it is left out
            assertEquals(1, service.getEventsForCalendarByInterval(created.getId(), owner,
                    OffsetDateTime.of(2026, 3, 15, 0, 0, 0, 0, ZoneOffset.UTC), null).size());
            // A user other than the owner, created here but not stored, is refused the calendar.
            assertThrows(UnauthorizedCalendarOperationException.class, () -> service.getCalendar(created.getId(), new User("stranger")));
            // A 404 from the URL makes calendar creation fail with EventsFetchException.
            assertThrows(EventsFetchException.class, () -> service.createCalendar(ExternalCalendar.builder()
                    .name("Gone").owner(owner).url(feed.replace("feed", "missing")).build()));
            // a file is no calendar, and what a page that is none holds is not given back
            Path file = Files.writeString(dir.resolve("feed.ics"), FEED);
            assertThrows(EventsFetchException.class, () -> service.createCalendar(ExternalCalendar.builder()
                    .name("File").owner(owner).url(file.toUri().toString()).build()));
            // The exception message for the page must not contain the page body.
            assertFalse(assertThrows(EventsFetchException.class, () -> service.createCalendar(ExternalCalendar.builder()
                    .name("Page").owner(owner).url(feed.replace("feed.ics", "page")).build())).getMessage().contains("secret"));
        } finally {
            // Stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
