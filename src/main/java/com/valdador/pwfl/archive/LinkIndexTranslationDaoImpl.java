package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.LinkIndexTranslation;
import com.valdador.pwfl.translation.configElements.dao.LinkIndexTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class LinkIndexTranslationDaoImpl extends HibernateEditableDao<LinkIndexTranslation, Long> implements LinkIndexTranslationDao {

    @Override
    public List<LinkIndexTranslation> findByLocale(Locale locale, String... joins){
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkIndexTranslation.class);
        // The locale is compared by its language tag, so Locale.US matches rows stored as "en-US";
        // a null locale throws NullPointerException here.
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        for (String join : joins)
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        return this.findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(LinkIndexTranslation linkIndexTranslation){
        // A translation exists when any row shares its locale, translated entity and translated
        // field type. The locale value is compared exactly as the entity returns it, and the
        // result is true when the count is above zero.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkIndexTranslation.class);
        detachedCriteria.add(Restrictions.eq("locale", linkIndexTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", linkIndexTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", linkIndexTranslation.getTranslatedFieldType()));
        return countByCriteria(detachedCriteria) > 0;
    }
}
