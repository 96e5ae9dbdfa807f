/*
 * Decides who is told about calendar event changes and through which channel. Invitations and
 * cancellations create an in-app system notification through NotificationManager and, when the
 * user has an email, also an email delegated to EventEmailNotificationService. Participant
 * responses only notify the owner in-app, while resource-deactivation cancellations and event
 * updates only produce email. System messages are looked up by key in the receiver's LANGUAGE
 * setting, falling back to Polish. Update emails go out only when
 * shouldSendNotificationAboutUpdatedEvent finds a difference between the two versions of the
 * event.
 */
package com.valdador.pwfl.calendar.event.notification;

import com.talrarex.database.notifications.Notification;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipantEntity;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Transactional
public class EventNotificationService {

    private static final Logger log = LoggerFactory.getLogger(EventNotificationService.class);

    private final UserSettingsService userSettingsService;
    private final MessageHelperBean messageHelper;
    private final EventEmailNotificationService eventEmailNotificationService;

    /**
     * The system notification is added first, then the email is requested; the email itself is
     * sent asynchronously by the email service.
     */
    public void notifyParticipantAboutNewEvent(UserCalendarEventParticipant participant,
                                               UserCalendarEvent userCalendarEvent) {
        sendSystemNotificationAboutEventInvitation(participant.getUser(), userCalendarEvent);
        sendEmailInvitation(participant.getUser(), userCalendarEvent);
    }

    private void sendSystemNotificationAboutEventInvitation(User notificationReceiver,
                                                            UserCalendarEvent userCalendarEvent) {
        // Uses the owner's full name unless it is null or whitespace only, in which case the user
        // name is shown instead.
        var eventOwnerName = StringUtils.isNotBlank(userCalendarEvent.getOwner().getFullName()) ?
                userCalendarEvent.getOwner().getFullName() :
                userCalendarEvent.getOwner().getUserName();
        Locale locale = getUserLocale(notificationReceiver.getUserName());
        // The template receives the event title as its first argument and the owner name as its
        // second, rendered in the receiver's locale.
        String notificationMessage = messageHelper.getMessage("User_calendar_event_invitation_template", locale,
                new Object[]{userCalendarEvent.getTitle(), eventOwnerName});
        log.debug("Sending system notification about event invitation to user {}", notificationReceiver.getUserName());

        sendSystemNotification(notificationMessage, notificationReceiver);
    }

    private void sendEmailInvitation(User user, UserCalendarEvent userCalendarEvent) {
        // Only a null or empty email skips the email; system notifications are sent regardless of
        // this check.
        if (StringUtils.isEmpty(user.getEmail())) {
            log.info("No email defined for user {}. Skipping sending e-mail invitation.", user.getUserName());
            return;
        }
        eventEmailNotificationService.sendEventInvitationEmail(userCalendarEvent, user);
    }

    public void notifyParticipantAboutEventCancellation(UserCalendarEventParticipant participant,
                                                        UserCalendarEvent userCalendarEvent) {
        sendSystemNotificationAboutEventCancellation(participant.getUser(), userCalendarEvent);
        sendEventCancellationEmail(participant.getUser(), userCalendarEvent);
    }

    private void sendSystemNotificationAboutEventCancellation(User notificationReceiver,
                                                              UserCalendarEvent userCalendarEvent) {
        // Same owner-name fallback as for invitations: a blank full name is replaced by the user
        // name.
        var eventOwnerName = StringUtils.isNotBlank(userCalendarEvent.getOwner().getFullName()) ?
                userCalendarEvent.getOwner().getFullName() :
                userCalendarEvent.getOwner().getUserName();
        Locale locale = getUserLocale(notificationReceiver.getUserName());
        String notificationMessage = messageHelper.getMessage("User_calendar_event_cancellation_template", locale,
                new Object[]{userCalendarEvent.getTitle(), eventOwnerName});
        log.debug("Sending system notification about event cancellation to user {}", notificationReceiver.getUserName());

        sendSystemNotification(notificationMessage, notificationReceiver);
    }

    private void sendEventCancellationEmail(User user, UserCalendarEvent userCalendarEvent) {
        if (StringUtils.isEmpty(user.getEmail())) {
            log.info("No email defined for user {}. Skipping sending e-mail about event cancellation.", user.getUserName());
            return;
        }
        eventEmailNotificationService.sendEventCancellationEmail(userCalendarEvent, user);
    }

    /**
     * The message key ends with the status enum constant name, so every participant status needs
     * its own key in the message bundle. The text is rendered in the owner's locale, not the
     * participant's.
     */
    public void notifyEventOwnerAboutParticipantResponse(UserCalendarEventParticipant participant, UserCalendarEvent event) {
        var status = participant.getStatus().name();
        var participantName = StringUtils.isNotBlank(participant.getUser().getFullName()) ?
                participant.getUser().getFullName() :
                participant.getUser().getUserName();
        Locale locale = getUserLocale(event.getOwner().getUserName());
        String notificationMessage = messageHelper.getMessage("User_calendar_event_participant_status_change_template_" + status, locale,
                new Object[]{participantName, event.getTitle()});
        log.debug("Sending system notification regarding event participant status change to user {}", event.getOwner().getUserName());

        sendSystemNotification(notificationMessage, event.getOwner());
    }

    /**
     * Sends no system notification here, only one summary email to the owner listing all affected
     * events, and nothing at all when the owner has no email.
     */
    public void notifyEventOwnerAboutEventCancellationDueToResourceDeactivation(
            User eventOwner, List<UserCalendarEvent> events, CalendarResource calendarResource) {
        if (StringUtils.isEmpty(eventOwner.getEmail())) {
            log.info("No email defined for user {}. Skipping sending e-mail about event cancellation.", eventOwner.getUserName());
            return;
        }
        eventEmailNotificationService.sendEventCancellationDueToResourceDeactivationEmail(eventOwner, events, calendarResource);
    }

    /**
     * The change check runs once for the whole set, and each participant with an empty email is
     * then skipped individually.
     */
    public void notifyParticipantsAboutUpdatedEvent(Set<UserCalendarEventParticipantEntity> participants,
                                                    UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
        if (!shouldSendNotificationAboutUpdatedEvent(originalEvent, updatedEvent)) {
            return;
        }
        participants.forEach(participant -> notifyParticipantAboutUpdatedEvent(participant.getUser(), originalEvent, updatedEvent));
    }

    /**
     * Compares the fields in a fixed order and returns true at the first difference, so fields
     * checked later are not evaluated once one differs.
     */
    private boolean shouldSendNotificationAboutUpdatedEvent(UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
        // Titles are trimmed first, so "Meeting" and "Meeting " count as unchanged and trigger no
        // email on their own.
        if (!originalEvent.getTitle().trim().equals(updatedEvent.getTitle().trim())) {
            return true;
        }
        if (!Objects.equals(originalEvent.getParticipants(), updatedEvent.getParticipants())) {
            return true;
        }
        // Resource ids are compared as sets, so a different order or duplicates do not count as a
        // change: [1, 2] and [2, 1, 1] are equal. Null equals only null, so null against an empty
        // list counts as a change.
        if (!Objects.equals(originalEvent.getResourceIds() != null ? new HashSet<>(originalEvent.getResourceIds()) : null,
                updatedEvent.getResourceIds() != null ? new HashSet<>(updatedEvent.getResourceIds()) : null)) {
            return true;
        }
        if (!Objects.equals(originalEvent.getOwner(), updatedEvent.getOwner())) {
            return true;
        }
        if (!Objects.equals(originalEvent.getRecurrenceDefinition(), updatedEvent.getRecurrenceDefinition())) {
            return true;
        }
        if (!Objects.equals(originalEvent.getTimeZone(), updatedEvent.getTimeZone())) {
            return true;
        }
        if (!Objects.equals(originalEvent.getDescription(), updatedEvent.getDescription())) {
            return true;
        }
        if (!Objects.equals(originalEvent.getStartDateTimeUTC(), updatedEvent.getStartDateTimeUTC())) {
            return true;
        }
        if (!Objects.equals(originalEvent.getEndDateTimeUTC(), updatedEvent.getEndDateTimeUTC())) {
            return true;
        }
        // The two boolean values are boxed for Objects.equals, which here acts as a plain value
        // comparison.
        if (!Objects.equals(originalEvent.isAllDay(), updatedEvent.isAllDay())) {
            return true;
        }
        // Reached only when every compared field matches, and then no participant receives an
        // update email.
        return false;
    }

    private void notifyParticipantAboutUpdatedEvent(User participant, UserCalendarEvent originalEvent, UserCalendarEvent updatedEvent) {
        if (StringUtils.isEmpty(participant.getEmail())) {
            log.info("No email defined for user {}. Skipping sending e-mail about event update.", participant.getUserName());
            return;
        }
        eventEmailNotificationService.sendEventUpdateEmail(participant, originalEvent, updatedEvent);
    }

    /**
     * Every system notification uses "System" as its sender label and targets a USER receiver
     * identified by user name.
     */
    private void sendSystemNotification(String notificationMessage, User notificationReceiver) {
        Notification notification = new Notification("System", notificationMessage);
        NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER,
                notificationReceiver.getUserName());
        NotificationManager.add(notification, receiver);
    }

    /**
     * Same rule as the email service: the stored LANGUAGE value is used as a language, and a null,
     * blank or "default" value gives Polish.
     */
    private Locale getUserLocale(String userName) {
        String locale = userSettingsService.getSetting(userName, UserSettingsService.UserSetting.LANGUAGE);
        if (!StringUtils.isBlank(locale) && !locale.equals("default")) {
            return new Locale(locale);
        }
        return new Locale("pl");
    }

}
