/*
 * Builds a Spring context from the calendar test configuration, the translations cache and the
 * scanned notification, util and cache packages, then drives NotificationDefService against the
 * database alongside its two DAOs. A definition is saved and given a Polish subject translation,
 * and two recipients of different types are attached to one resource. Deleting by that resource
 * and the type "user" must leave only the "group" recipient. Lookups check language matching, the
 * fallback to the definition's own subject, and that a repeated translation or a NAME lookup
 * throws ServiceException.
 */
package com.valdador.pwfl.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

class NotificationDefServiceTest {

    @Test
    void subjectsAreTranslatedPerLanguageAndRecipientsRemovedByResource() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registering and scanning only queue bean definitions; no bean exists until refresh, so
        // both must come before it.
        context.register(CalendarTestContext.class, ConfigElementTranslationsCache.class);
        context.scan("com.valdador.pwfl.notification", "com.valdador.pwfl.util", "com.valdador.pwfl.cache");
        context.refresh();
        // Try-with-resources closes the context and its beans even when an assertion fails.
        try (context) {
            NotificationDefService service = context.getBean(NotificationDefService.class);
            NotificationDefDao defDao = context.getBean(NotificationDefDao.class);
            NotificationRecipientDao recipientDao = context.getBean(NotificationRecipientDao.class);
            // The DAO calls are wrapped in this template's transactions, while the service methods
            // are called outside it.
            TransactionTemplate transaction = CalendarTestContext.transaction(context);
            // A random resource id keeps recipients from earlier runs out of the lookups below.
            String resource = "res-" + UUID.randomUUID();

            // save returns the new definition's id, which ties the translation and both recipients
            // to it.
            Long defId = transaction.execute(status -> defDao.save(new NotificationDefTable("Overdue", "Invoice overdue", "overdue.html", "deadline", "", "")));
            service.addNotificationDefTranslation(defId, NotificationDefTranslation.builder().locale("pl")
                    .translatedFieldType(TranslatedFieldType.SUBJECT).value("Faktura po terminie").build());
            // Both recipients share the resource and differ only in type, so the delete below must
            // filter on type as well as resource.
            transaction.executeWithoutResult(status -> {
                recipientDao.save(recipient(defId, "user", resource));
                recipientDao.save(recipient(defId, "group", resource));
            });
            service.deleteNotificationRecipientsByResourceId(resource, "user");

            // The locale carries a country, yet the translation stored under "pl" is found, so
            // matching goes by language.
            assertEquals("Faktura po terminie", service.getNotificationDefTranslation(defId, TranslatedFieldType.SUBJECT, new Locale("pl", "PL")));
            // No German translation exists, so the definition's own subject comes back.
            assertEquals("Invoice overdue", service.getNotificationDefTranslation(defId, TranslatedFieldType.SUBJECT, Locale.GERMAN));
            // A second SUBJECT translation for the same locale is refused.
            assertThrows(ServiceException.class, () -> service.addNotificationDefTranslation(defId, NotificationDefTranslation.builder()
                    .locale("pl").translatedFieldType(TranslatedFieldType.SUBJECT).value("again").build()));
            assertThrows(ServiceException.class, () -> service.getNotificationDefTranslation(defId, TranslatedFieldType.NAME, Locale.GERMAN));
            // Mapping the survivors to their types shows which recipient the delete left.
            List<String> left = transaction.execute(status -> recipientDao.getRecipientsForResource(resource, "group").stream()
                    .map(NotificationRecipientTable::getRecipientType).toList());
            assertEquals(List.of("group"), left);
            assertEquals(List.of(), transaction.execute(status -> recipientDao.getRecipientsForResource(resource, "user")));
        }
    }

    /**
     * Builds an unsaved recipient; the definition id is stored as a String, so the Long id is
     * converted.
     */
    private static NotificationRecipientTable recipient(Long defId, String type, String value) {
        NotificationRecipientTable recipient = new NotificationRecipientTable();
        recipient.setNotificationDefId(String.valueOf(defId));
        recipient.setRecipientType(type);
        recipient.setRecipientVal(value);
        return recipient;
    }
}
