/*
 * Package-private DAO for notification definition translations, adding a lookup by locale with
 * optionally eager-fetched associations and an existence check for a translation.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;

import java.util.List;
import java.util.Locale;

interface NotificationDefTranslationDao extends EditableDao<NotificationDefTranslation, Long> {
    List<NotificationDefTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(NotificationDefTranslation notificationDefTranslation);
}
