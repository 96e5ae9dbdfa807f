/*
 * Declares the service operations on calendar resource translations: listing a locale's
 * translations with optional joins, changing the value of or deleting one translation by id,
 * adding a translation to a resource, removing every translation of a locale, and reading one
 * translated field with or without an explicit locale.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

/**
 * Translations of the names and descriptions of calendar resources.
 */
public interface CalendarResourceTranslationService extends EditableService<CalendarResourceTranslation, Long> {
    List<CalendarResourceTranslation> getCalendarResourceTranslationsForLocale(Locale locale, String... joins);

    void updateCalendarResourceTranslation(Long id, String newValue);

    void deleteCalendarResourceTranslation(Long id);

    Long addCalendarResourceTranslation(Long calendarResourceId, CalendarResourceTranslation calendarResourceTranslation);

    void deleteCalendarResourceTranslationsForLocale(Locale locale);

    String getCalendarResourceTranslation(Long entityId, TranslatedFieldType fieldType);

    String getCalendarResourceTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);
}
