/*
 * Reads link translations for one locale and checks whether a translation for the same entity,
 * field type and locale is already stored. Both methods build criteria queries on the inherited
 * editable DAO.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.LinkTranslation;
import com.valdador.pwfl.translation.configElements.dao.LinkTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class LinkTranslationDaoImpl extends HibernateEditableDao<LinkTranslation, Long> implements LinkTranslationDao {

    @Override
    public List<LinkTranslation> findByLocale(Locale locale, String... joins){
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkTranslation.class);
        // Stored locales are matched against the language tag form, for example "en-US" for
        // Locale.US; a null locale fails with NullPointerException.
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        for (String join : joins)
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        return this.findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(LinkTranslation linkTranslation){
        // The triple of locale, translated entity and translated field type is the identity
        // checked. Any matching row counts, so duplicates still return true.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkTranslation.class);
        detachedCriteria.add(Restrictions.eq("locale", linkTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", linkTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", linkTranslation.getTranslatedFieldType()));
        return countByCriteria(detachedCriteria) > 0;
    }
}
