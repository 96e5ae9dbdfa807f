package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

interface ProcessCalendarTranslationDao extends EditableDao<ProcessCalendarTranslation, Long> {
    List<ProcessCalendarTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(ProcessCalendarTranslation processCalendarTranslation);

    /**
     * The translation of the field, or the calendar's own value where it has none.
     */
    String getProcessCalendarTranslation(Long processCalendarId, TranslatedFieldType fieldType, Locale locale);
}
