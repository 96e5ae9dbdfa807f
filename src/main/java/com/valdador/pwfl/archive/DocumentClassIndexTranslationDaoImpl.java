/*
 * Hibernate DAO for document class index translations: it lists them by locale language with
 * optional eager joins, and checks whether a translation with the same locale, translated entity
 * and field type is already stored.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.dao.DocumentClassIndexTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassIndexTranslationDaoImpl extends HibernateEditableDao<DocumentClassIndexTranslation, Long>
		implements DocumentClassIndexTranslationDao {

	@Override
	public List<DocumentClassIndexTranslation> findByLocale(Locale locale, String... joins) {
		// The locale must not be null. Only its language is compared, so new Locale("pl", "PL")
		// matches stored "pl".
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassIndexTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
		// Each given association path is fetched in the same SQL query by a join; with no joins,
		// associations load as their mapping says.
		for(String join : joins) {
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}
	
	@Override
	public boolean translationExists(DocumentClassIndexTranslation docClassIndexTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassIndexTranslation.class);
		// Here the locale value is compared as stored on the argument, not reduced to a language;
		// any row matching all three fields returns true, and duplicates give the same true.
		detachedCriteria.add(Restrictions.eq("locale", docClassIndexTranslation.getLocale()));
		detachedCriteria.add(Restrictions.eq("translatedEntity", docClassIndexTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType", docClassIndexTranslation.getTranslatedFieldType()));
		return countByCriteria(detachedCriteria) > 0;
	}
}
