/*
 * Service contract for notification definitions: listing the definitions, their process activities
 * and their recipients, and managing per-locale translations of definition fields. It extends
 * BaseFinder for generic lookups by Long id.
 */
package com.valdador.pwfl.notification;

import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface NotificationDefService extends BaseFinder<NotificationDefTable, Long> {

    List<NotificationDefTable> getAllNotificationDefs();

    List<NotificationProcActTable> getAllProcessesNotificationActivities();

    List<NotificationRecipientTable> getAllProcessesNotificationsRecipients();

    List<NotificationDefTranslation> getNotificationDefTranslationsForLocale(Locale locale, String... joins);

    void deleteNotificationDefTranslationsForLocale(Locale locale);

    Long addNotificationDefTranslation(Long notificationDefId, NotificationDefTranslation notificationDefTranslation);

    void updateNotificationDefTranslation(Long id, String newValue);

    void deleteNotificationDefTranslation(Long id);

    /**
     * Overload without a locale; the implementation resolves it from the locale bound to the
     * current thread.
     */
    String getNotificationDefTranslation(Long entityId, TranslatedFieldType fieldType);

    String getNotificationDefTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);

    /**
     * Removes every recipient that matches both the resource id and the recipient type.
     */
    void deleteNotificationRecipientsByResourceId(String resourceId, String recipientType);
}
