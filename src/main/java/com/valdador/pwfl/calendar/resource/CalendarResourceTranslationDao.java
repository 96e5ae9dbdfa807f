package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

interface CalendarResourceTranslationDao extends EditableDao<CalendarResourceTranslation, Long> {
    List<CalendarResourceTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(CalendarResourceTranslation calendarResourceTranslation);

    /**
     * The translation of the field, or the resource's own value where it has none.
     */
    String getCalendarResourceTranslation(Long calendarResourceId, TranslatedFieldType fieldType, Locale locale);
}
