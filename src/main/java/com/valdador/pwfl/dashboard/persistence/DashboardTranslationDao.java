/*
 * Declares persistence for dashboard translations: lookup by locale with optional joined
 * associations, an existence check on locale, entity and field, and a lookup of one translated
 * field value.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.UserDashboardTranslation;
import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface DashboardTranslationDao extends EditableDao<UserDashboardTranslation, Long> {

    List<UserDashboardTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(UserDashboardTranslation userDashboardTranslation);

    String getUserDashboardTranslation(Long userDashboardId, TranslatedFieldType fieldType, Locale locale);
}
