/*
 * Saves a room through its DAO in the root context. It then reads the room's Polish name through
 * the translation service after each of adding, changing and deleting a translation, and expects
 * the room's own name whenever no translation exists.
 */
package com.valdador.pwfl.calendar.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A calendar resource's name in one language, through the root context's translation service and its
 * cache: an added, changed or deleted translation is read anew.
 */
class CalendarResourceTranslationServiceTest {

    @Test
    void anAddedChangedOrDeletedTranslationIsReadAnew() {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // The root context declared above is closed by this try block when the test ends.
        try (root) {
            // A random name keeps this room apart from rows left by earlier runs.
            String name = "Room " + UUID.randomUUID();
            Long room = new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(CalendarResourceEntityDao.class)
                    .save(CalendarResourceEntity.builder().name(name).allowOverlappingEvents(CalendarResourceOverlappingEventsOptions.NEVER).build()));
            CalendarResourceTranslationService service = root.getBean(CalendarResourceTranslationService.class);
            Locale polish = Locale.forLanguageTag("pl");
            // With no translation stored yet, the service falls back to the resource's own name.
            assertEquals(name, service.getCalendarResourceTranslation(room, TranslatedFieldType.NAME, polish));

            // The returned id is the handle that the later update and delete take.
            Long id = service.addCalendarResourceTranslation(room, CalendarResourceTranslation.builder().locale("pl").value("Sala")
                    .translatedFieldType(TranslatedFieldType.NAME).build());
            assertEquals("Sala", service.getCalendarResourceTranslation(room, TranslatedFieldType.NAME, polish));
            service.updateCalendarResourceTranslation(id, "Pokój");
            assertEquals("Pokój", service.getCalendarResourceTranslation(room, TranslatedFieldType.NAME, polish));
            service.deleteCalendarResourceTranslation(id);
            // After deletion the own name comes back, rather than the translation read before.
            assertEquals(name, service.getCalendarResourceTranslation(room, TranslatedFieldType.NAME, polish));
        }
    }
}
