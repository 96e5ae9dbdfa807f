/*
 * Hibernate DAO for document class translations, built like the index translation DAO:
 * findByLocale filters on the locale's language and can eager-fetch the named associations, and
 * translationExists looks for a row with equal locale, translated entity and field type.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.DocumentClassTranslation;
import com.valdador.pwfl.translation.configElements.dao.DocumentClassTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassTranslationDaoImpl extends HibernateEditableDao<DocumentClassTranslation, Long>
		implements DocumentClassTranslationDao {

	@Override
	public List<DocumentClassTranslation> findByLocale(Locale locale, String... joins) {
		// The locale must not be null. Only its language is compared, so new Locale("pl", "PL")
		// matches stored "pl".
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
		// Every join path switches that association to FetchMode.JOIN, loading it together with
		// the translations in one query.
		for(String join : joins) {
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}
	
	@Override
	public boolean translationExists(DocumentClassTranslation docClassTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", docClassTranslation.getLocale()));
		detachedCriteria.add(Restrictions.eq("translatedEntity", docClassTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType", docClassTranslation.getTranslatedFieldType()));
		// A count above zero means at least one matching row, so one row or several duplicates
		// give the same true.
		return countByCriteria(detachedCriteria) > 0;
	}
}
