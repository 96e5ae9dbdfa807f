/*
 * Builds the email telling a user that an event was cancelled, and reports itself as the
 * CANCELLATION type. It takes the event from its own params record. It localises the subject from
 * a message key with the event title as argument. It then hands the subject, the cancellation
 * template name and the placeholder values to the inherited message method.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class EventCancellationEmailBuilder implements EventNotificationEmailBuilder {

    private final MessageHelperBean messageHelper;

    /**
     * Carries the recipient, his locale and the cancelled event.
     */
    public record EventCancellationEmailBuilderParams(Locale locale, User user, UserCalendarEvent event) implements EventNotificationEmailBuilderParams {
    }

    @Override
    public EventNotificationEmailType type() {
        return EventNotificationEmailType.CANCELLATION;
    }

    @Override
    public EmailMessage buildEmailMessage(EventNotificationEmailBuilderParams params) {
        // Any other params type throws ClassCastException here.
        UserCalendarEvent event = ((EventCancellationEmailBuilderParams) params).event();
        // Map.of rejects null values, so the event needs a title, an owner with a user name and a
        // non-null when() result.
        return message(params, messageHelper.getMessage("Wydarzenie_zostalo_odwolane", params.locale(), event.getTitle()), "calendarEventCancellationTemplate",
                Map.of("@title@", event.getTitle(), "@owner@", event.getOwner().getUserName(), "@when@", when(event)));
    }
}
