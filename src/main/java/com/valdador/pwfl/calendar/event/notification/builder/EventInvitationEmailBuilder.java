/*
 * Builds the email inviting a user to an event, and reports itself as the INVITATION type. It
 * takes the event from its own params record. It localises the subject from a message key with the
 * event title as argument. It then hands the subject, the invitation template name and the
 * placeholder values to the inherited message method.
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
public class EventInvitationEmailBuilder implements EventNotificationEmailBuilder {

    private final MessageHelperBean messageHelper;

    /**
     * Carries the invited user, his locale and the event.
     */
    public record EventInvitationEmailBuilderParams(Locale locale, User user, UserCalendarEvent event) implements EventNotificationEmailBuilderParams {
    }

    @Override
    public EventNotificationEmailType type() {
        return EventNotificationEmailType.INVITATION;
    }

    @Override
    public EmailMessage buildEmailMessage(EventNotificationEmailBuilderParams params) {
        // Any other params type throws ClassCastException here.
        UserCalendarEvent event = ((EventInvitationEmailBuilderParams) params).event();
        // Map.of rejects null values, so the event needs a title, an owner with a user name and a
        // non-null when() result.
        return message(params, messageHelper.getMessage("Zaproszenie_na_wydarzenie", params.locale(), event.getTitle()), "calendarEventInvitationTemplate",
                Map.of("@title@", event.getTitle(), "@owner@", event.getOwner().getUserName(), "@when@", when(event)));
    }
}
