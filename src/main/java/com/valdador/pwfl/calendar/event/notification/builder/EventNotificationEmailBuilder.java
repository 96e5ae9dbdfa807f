package com.valdador.pwfl.calendar.event.notification.builder;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Builds the e-mail of one type from the params that go with that type. The body is a template
 * under /templates whose @name@ placeholders the e-mail service replaces.
 */
public interface EventNotificationEmailBuilder {

    DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    EventNotificationEmailType type();

    EmailMessage buildEmailMessage(EventNotificationEmailBuilderParams params);

    default EmailMessage message(EventNotificationEmailBuilderParams params, String subject, String template, Map<String, String> values) {
        InputStream body = EventNotificationEmailBuilder.class.getResourceAsStream("/templates/" + template + ".html");
        return EmailMessage.builder()
                .recipient(params.user().getEmail())
                .subject(subject)
                .templateInputStream(body)
                .params(values)
                .isHtml(true)
                .build();
    }

    /**
     * Times are written in UTC, all-day events by their dates.
     */
    default String when(UserCalendarEvent event) {
        return event.isAllDay()
                ? event.getStartDateTimeUTC().toLocalDate() + " - " + event.getEndDateTimeUTC().toLocalDate()
                : event.getStartDateTimeUTC().format(DATE_TIME) + " - " + event.getEndDateTimeUTC().format(DATE_TIME) + " UTC";
    }
}
