/*
 * Hibernate criteria implementation of the translation lookups, building detached criteria and
 * running them through the inherited finder and counter.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserPasswordPolicyProfileTranslationDaoImpl
                    extends HibernateEditableDao<UserPasswordPolicyProfileTranslation, Long>
                                implements UserPasswordPolicyProfileTranslationDao {


    @Override
    public List<UserPasswordPolicyProfileTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserPasswordPolicyProfileTranslation.class);
        // The locale is compared as its language tag, for example Locale.US becomes "en-US", so
        // stored locale values must use that form to match.
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        // Each named association is fetched in the same SQL join; an empty joins array keeps the
        // default fetching.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }


    @Override
    public boolean translationExists(UserPasswordPolicyProfileTranslation userProfileTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserPasswordPolicyProfileTranslation.class);

        // Matches on locale, translated entity and field type together, and no other field plays a
        // part, so any row sharing those three values counts as existing.
        detachedCriteria.add(Restrictions.eq("locale", userProfileTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", userProfileTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", userProfileTranslation.getTranslatedFieldType()));

        return countByCriteria(detachedCriteria) > 0;
    }




}
