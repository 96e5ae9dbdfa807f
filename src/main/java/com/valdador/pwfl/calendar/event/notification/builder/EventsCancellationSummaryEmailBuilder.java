/*
 * Builds one CANCELLATION_RESOURCE_DEACTIVATION e-mail that covers many events at once. Each
 * cancelled event becomes an HTML list item with its title and time span. The resource's name
 * appears in both the subject and the template.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * One e-mail to an event owner that lists his events cancelled because their resource was
 * deactivated.
 */
@Component
@RequiredArgsConstructor
public class EventsCancellationSummaryEmailBuilder implements EventNotificationEmailBuilder {

    private final MessageHelperBean messageHelper;

    public record EventCancellationSummaryEmailBuilderParams(Locale locale, User user, List<UserCalendarEvent> events,
                                                             CalendarResource calendarResource) implements EventNotificationEmailBuilderParams {
    }

    @Override
    public EventNotificationEmailType type() {
        return EventNotificationEmailType.CANCELLATION_RESOURCE_DEACTIVATION;
    }

    @Override
    public EmailMessage buildEmailMessage(EventNotificationEmailBuilderParams params) {
        // Only EventCancellationSummaryEmailBuilderParams works here; other params throw
        // ClassCastException.
        EventCancellationSummaryEmailBuilderParams summary = (EventCancellationSummaryEmailBuilderParams) params;
        // Each event becomes <li>title (span)</li>, and the items are joined with no separator.
        // Titles are inserted as they are, and an empty list yields an empty string.
        String events = summary.events().stream()
                .map(event -> "<li>" + event.getTitle() + " (" + when(event) + ")</li>")
                .collect(Collectors.joining());
        // The resource name is read twice: once as an argument of the localised subject and once
        // as the @resource@ value.
        return message(params, messageHelper.getMessage("Wydarzenia_odwolane_z_powodu_dezaktywacji_zasobu", params.locale(),
                        summary.calendarResource().getName()), "calendarEventsCancellationSummaryTemplate",
                Map.of("@resource@", summary.calendarResource().getName(), "@events@", events));
    }
}
