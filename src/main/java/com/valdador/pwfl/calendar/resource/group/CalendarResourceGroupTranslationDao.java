package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

interface CalendarResourceGroupTranslationDao extends EditableDao<CalendarResourceGroupTranslation, Long> {
    List<CalendarResourceGroupTranslation> findByLocale(Locale locale, String... fetchJoins);

    boolean translationExists(CalendarResourceGroupTranslation translation);

    /**
     * The translation of the field, or the group's own value where it has none.
     */
    String getCalendarResourceGroupTranslation(Long entityId, TranslatedFieldType translatedFieldType, Locale locale);
}
