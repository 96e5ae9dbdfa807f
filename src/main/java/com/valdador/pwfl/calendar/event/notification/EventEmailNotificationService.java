/*
 * Turns calendar event changes into localized email messages and sends them off the calling
 * thread. Each public method picks an EventNotificationEmailType, resolves the recipient's locale
 * from their LANGUAGE setting, and wraps its arguments in the params record of the matching
 * builder. It then asks the registry for that type's builder, builds the message and hands it to
 * sendEventNotificationEmail, which submits the actual send to ThreadPoolExecutor. Exceptions
 * while preparing are logged in the public method, and exceptions while sending are logged on the
 * pool thread, so neither is rethrown to the caller.
 */
package com.valdador.pwfl.calendar.event.notification;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.notification.builder.EventCancellationEmailBuilder;
import com.valdador.pwfl.calendar.event.notification.builder.EventInvitationEmailBuilder;
import com.valdador.pwfl.calendar.event.notification.builder.EventNotificationEmailBuilder;
import com.valdador.pwfl.calendar.event.notification.builder.EventNotificationEmailBuilderRegistry;
import com.valdador.pwfl.calendar.event.notification.builder.EventNotificationEmailType;
import com.valdador.pwfl.calendar.event.notification.builder.EventUpdateEmailBuilder;
import com.valdador.pwfl.calendar.event.notification.builder.EventsCancellationSummaryEmailBuilder;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.util.ThreadPoolExecutor;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class EventEmailNotificationService {

    private static final Logger log = LoggerFactory.getLogger(EventEmailNotificationService.class);

    /**
     * The %s is filled with the notification type through formatted, giving for example "Error
     * preparing email notification of type [UPDATE]".
     */
    private static final String EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE = "Error preparing email notification of type [%s]";

    private final EventNotificationEmailBuilderRegistry emailBuilderRegistry;
    private final EmailService emailService;
    private final UserSettingsService userSettingsService;

    /**
     * Returns as soon as the task is submitted, so callers get no signal of delivery success; the
     * task keeps a reference to the same message object and sends it later on a pool thread.
     */
    private void sendEventNotificationEmail(EmailMessage emailMessage, EventNotificationEmailType type) {
        ThreadPoolExecutor.execute(() -> {
            try {
                // Recipients are joined only for the log lines, so a list of r1 and r2 is logged
                // as "r1, r2".
                var recipients = emailMessage.getRecipients().stream()
                        .collect(Collectors.joining(", "));
                log.info("Sending event email notification of type [{}] for following emails: {}", type, recipients);
                emailService.send(emailMessage);
                log.info("Event email notification of type [{}] for user {} has been sent", type, recipients);
            } catch (Exception e) {
                log.error("Error on sending event email notification of type [%s]".formatted(type), e);
            }
        });
    }

    public void sendEventInvitationEmail(UserCalendarEvent event, User user) {
        EventNotificationEmailType type = EventNotificationEmailType.INVITATION;
        try {
            Locale locale = getUserLocale(user);
            var params = new EventInvitationEmailBuilder.EventInvitationEmailBuilderParams(locale, user, event);
            // The registry returns the builder registered for the type, and the params object
            // built just above is the record belonging to that same builder.
            EventNotificationEmailBuilder invitationEmailBuilder = emailBuilderRegistry.getBuilder(type);
            EmailMessage emailMessage = invitationEmailBuilder.buildEmailMessage(params);
            sendEventNotificationEmail(emailMessage, type);
        } catch (Exception e) {
            log.error(EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE.formatted(type), e);
        }
    }

    public void sendEventCancellationEmail(UserCalendarEvent event, User user) {
        EventNotificationEmailType type = EventNotificationEmailType.CANCELLATION;
        try {
            Locale locale = getUserLocale(user);
            var params = new EventCancellationEmailBuilder.EventCancellationEmailBuilderParams(locale, user, event);
            EventNotificationEmailBuilder cancellationEmailBuilder = emailBuilderRegistry.getBuilder(type);
            EmailMessage emailMessage = cancellationEmailBuilder.buildEmailMessage(params);
            sendEventNotificationEmail(emailMessage, type);
        } catch (Exception e) {
            log.error(EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE.formatted(type), e);
        }
    }

    /**
     * Builds a single summary email for one user covering every event in the list that was
     * cancelled because the given resource was deactivated.
     */
    public void sendEventCancellationDueToResourceDeactivationEmail(User user, List<UserCalendarEvent> events,
                                                                    CalendarResource calendarResource) {
        EventNotificationEmailType type = EventNotificationEmailType.CANCELLATION_RESOURCE_DEACTIVATION;
        try {
            Locale locale = getUserLocale(user);
            var params = new EventsCancellationSummaryEmailBuilder.EventCancellationSummaryEmailBuilderParams(locale,
                    user, events, calendarResource);
            EventNotificationEmailBuilder cancellationSummaryEmailBuilder = emailBuilderRegistry.getBuilder(type);
            EmailMessage emailMessage = cancellationSummaryEmailBuilder.buildEmailMessage(params);
            sendEventNotificationEmail(emailMessage, type);
        } catch (Exception e) {
            log.error(EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE.formatted(type), e);
        }
    }

    /**
     * The builder receives both the event as it was and as it is now, with the user as recipient.
     */
    public void sendEventUpdateEmail(User user, UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
        EventNotificationEmailType type = EventNotificationEmailType.UPDATE;
        try {
            Locale locale = getUserLocale(user);
            var params = new EventUpdateEmailBuilder.EventUpdateEmailBuilderParams(locale, user, originalEvent,
                    updatedEvent);
            EventNotificationEmailBuilder eventUpdateEmailBuilder = emailBuilderRegistry.getBuilder(type);
            EmailMessage emailMessage = eventUpdateEmailBuilder.buildEmailMessage(params);
            sendEventNotificationEmail(emailMessage, type);
        } catch (Exception e) {
            log.error(EMAIL_NOTIFICATION_EXCEPTION_TEMPLATE.formatted(type), e);
        }
    }

    /**
     * Uses the stored LANGUAGE value as the language of a new Locale, so "en" gives Locale("en");
     * a null, blank or "default" value falls back to Polish.
     */
    private Locale getUserLocale(User user) {
        String locale = userSettingsService.getSetting(user.getUserName(), UserSettingsService.UserSetting.LANGUAGE);
        if (!StringUtils.isBlank(locale) && !locale.equals("default")) {
            return new Locale(locale);
        }
        return new Locale("pl");
    }

}
