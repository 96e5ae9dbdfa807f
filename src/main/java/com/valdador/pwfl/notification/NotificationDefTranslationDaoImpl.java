/*
 * Hibernate criteria implementation of the translation lookups. findByLocale filters on the
 * locale's language code and switches each named association to join fetching. translationExists
 * counts the rows that share locale, translated entity and translated field type.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class NotificationDefTranslationDaoImpl extends HibernateEditableDao<NotificationDefTranslation, Long>
        implements NotificationDefTranslationDao {

    @Override
    public List<NotificationDefTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationDefTranslation.class);
        // Only the language code is compared, e.g. Locale pl_PL matches rows stored as pl; country
        // and variant are dropped.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
        // With no joins given the loop does nothing and every association keeps its mapped fetch
        // mode.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(NotificationDefTranslation notificationDefTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationDefTranslation.class);
        detachedCriteria.add(Restrictions.eq("locale", notificationDefTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", notificationDefTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", notificationDefTranslation.getTranslatedFieldType()));
        // The translation's own id is not part of the criteria, so a row that is already stored
        // counts as existing when it is checked against itself.
        return countByCriteria(detachedCriteria) > 0;
    }
}
