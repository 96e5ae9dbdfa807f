/*
 * Declares the service operations on translations of calendar resource groups, in the same shape
 * as the resource translation service: list a locale's translations with fetch joins, update the
 * value of or delete one translation by id, attach a new translation to a group by its id, drop a
 * whole locale, and read one translated field with or without a given locale.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

/**
 * Translations of the names and descriptions of calendar resource groups.
 */
public interface CalendarResourceGroupTranslationService extends EditableService<CalendarResourceGroupTranslation, Long> {
    List<CalendarResourceGroupTranslation> getCalendarResourceGroupTranslationsForLocale(Locale locale, String... fetchJoins);

    void updateCalendarResourceGroupTranslation(Long id, String value);

    void deleteCalendarResourceGroupTranslation(Long id);

    Long addCalendarResourceGroupTranslation(Long resourceGroupId, CalendarResourceGroupTranslation translation);

    void deleteCalendarResourceGroupTranslationsForLocale(Locale locale);

    String getCalendarResourceGroupTranslation(Long entityId, TranslatedFieldType translatedFieldType);

    String getCalendarResourceGroupTranslation(Long entityId, TranslatedFieldType translatedFieldType, Locale locale);
}
