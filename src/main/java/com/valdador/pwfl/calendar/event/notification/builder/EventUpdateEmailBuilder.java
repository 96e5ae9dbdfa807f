/*
 * Builds the UPDATE e-mail. The subject carries the event's new title, and the template gets both
 * the new and the previous title and time span so the recipient can compare them.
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
public class EventUpdateEmailBuilder implements EventNotificationEmailBuilder {

    private final MessageHelperBean messageHelper;

    public record EventUpdateEmailBuilderParams(Locale locale, User user, UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent)
            implements EventNotificationEmailBuilderParams {
    }

    @Override
    public EventNotificationEmailType type() {
        return EventNotificationEmailType.UPDATE;
    }

    @Override
    public EmailMessage buildEmailMessage(EventNotificationEmailBuilderParams params) {
        // Callers must pass EventUpdateEmailBuilderParams for this type; any other params throw
        // ClassCastException here.
        EventUpdateEmailBuilderParams update = (EventUpdateEmailBuilderParams) params;
        UserCalendarEvent event = update.updatedEvent();
        // Both spans go through when(), so they use the same UTC or date-only format; Map.of
        // rejects nulls, so a null title on either event throws NullPointerException.
        return message(params, messageHelper.getMessage("Wydarzenie_zostalo_zmienione", params.locale(), event.getTitle()), "calendarEventUpdateTemplate",
                Map.of("@title@", event.getTitle(), "@previousTitle@", update.originalEvent().getTitle(),
                        "@when@", when(event), "@previousWhen@", when(update.originalEvent())));
    }
}
