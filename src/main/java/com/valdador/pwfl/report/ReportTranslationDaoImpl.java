/*
 * Builds Hibernate criteria queries over report translations: one lists a language's translations
 * with chosen associations fetched eagerly, and the other counts the rows that share locale,
 * report and field type.
 */
package com.valdador.pwfl.report;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.ReportTranslation;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ReportTranslationDaoImpl extends HibernateEditableDao<ReportTranslation, Long> implements ReportTranslationDao {

    /** Only the locale's language is compared, as getReportTranslation and its cache do. */
    @Override
    public List<ReportTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ReportTranslation.class);
        // For example, Locale de_CH is matched as "de", so every regional variant of a language
        // reads the same rows.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
        // Each join is a property path that FetchMode.JOIN loads with the translations, so later
        // reads of it need no extra select; an empty joins array keeps the default fetching.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    /** A translation of the same report, field and locale. */
    @Override
    public boolean translationExists(ReportTranslation reportTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ReportTranslation.class);
        // Here the locale is compared as the given translation holds it, not reduced to its
        // language.
        detachedCriteria.add(Restrictions.eq("locale", reportTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", reportTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", reportTranslation.getTranslatedFieldType()));
        // A count is enough, because any one match means a translation exists.
        return countByCriteria(detachedCriteria) > 0;
    }
}
