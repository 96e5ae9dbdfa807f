/*
 * Implements the translation-row queries with Hibernate criteria. Each method builds a
 * DetachedCriteria on TranslationEntry and hands it to the inherited findByCriteria or findOne.
 * Custom translations are the rows whose source is "custom-messages", and system translations are
 * all the other rows.
 */
package com.valdador.pwfl.translation;

import static org.hibernate.criterion.Restrictions.eq;
import static org.hibernate.criterion.Restrictions.ne;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class TranslationEntryDaoImpl 
				extends HibernateEditableDao<TranslationEntry, Long> 
				implements TranslationEntryDao {

	@Override
	public List<TranslationEntry> findSystemTranslationsForLocale(Locale locale) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(TranslationEntry.class);
		// Locale is compared as the lowercased language only, e.g. Locale pl-PL gives "pl", the
		// same as the lookups below.
		detachedCriteria.add(eq("locale", locale.getLanguage().toLowerCase()));
		// Any source other than "custom-messages" counts as system, so rows from every file-based
		// translator come back together.
		detachedCriteria.add(ne("source", "custom-messages"));
		return findByCriteria(detachedCriteria);
	}
	
	@Override
	public List<TranslationEntry> findCustomTranslationsForLocale(Locale locale) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(TranslationEntry.class);
		detachedCriteria.add(eq("locale", locale.getLanguage().toLowerCase()));
		// This is the exact complement of the system query for the same locale, so the two results
		// never overlap.
		detachedCriteria.add(eq("source", "custom-messages"));
		return findByCriteria(detachedCriteria);
	}

	@Override
	public Optional<TranslationEntry> findTranslation(String source, String key, Locale locale, TranslatorScope scope) {
		DetachedCriteria dc = DetachedCriteria.forClass(TranslationEntry.class);
		dc.add(eq("source", source));
		dc.add(eq("key", key));
		dc.add(eq("locale", locale.getLanguage().toLowerCase()));
		// A null scope (custom-messages, CustomResourceBundle) matches rows of any scope.
		if (scope != null) {
			dc.add(eq("scope", scope));
		}
		// A null result from findOne becomes Optional.empty() through ofNullable.
		TranslationEntry foundMessage = findOne(dc);

		return Optional.ofNullable(foundMessage);
	}
	
	@Override
	public List<TranslationEntry> findTranslations(String source, Locale locale, TranslatorScope scope) {
		DetachedCriteria dc = DetachedCriteria.forClass(TranslationEntry.class);
		dc.add(eq("source", source));
		dc.add(eq("locale", locale.getLanguage().toLowerCase()));
		// Unlike findTranslation, this query always adds the scope condition, whatever value the
		// scope has.
		dc.add(eq("scope", scope));

		return findByCriteria(dc);
	}

}
