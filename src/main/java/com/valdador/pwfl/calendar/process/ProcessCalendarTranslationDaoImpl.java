/*
 * Hibernate DAO for calendar translations. findByLocale fetches all rows for a language and can
 * join-fetch the association paths it is given. translationExists reports whether a row already
 * exists for a given locale, calendar and field type. getProcessCalendarTranslation runs one HQL
 * query that returns the translation, or the calendar's own column value when no translation
 * exists.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class ProcessCalendarTranslationDaoImpl extends
	HibernateEditableDao<ProcessCalendarTranslation, Long> implements ProcessCalendarTranslationDao {

	private final QueryExecutor queryExecutor;

	@Override
	public List<ProcessCalendarTranslation> findByLocale(Locale locale, String... joins) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(
			ProcessCalendarTranslation.class);
		// Only the language part is compared, so Locale "pl_PL" matches rows stored as "pl".
		detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
		// Each path passed in is switched to JOIN fetching. With no paths given, associations stay
		// lazy.
		for (String join : joins) {
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}

	@Override
	public boolean translationExists(ProcessCalendarTranslation processCalendarTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(
			ProcessCalendarTranslation.class);
		// The stored locale string is compared as it is here, whereas findByLocale reduces its
		// argument to the language.
		detachedCriteria.add(Restrictions.eq("locale", processCalendarTranslation.getLocale()));
		detachedCriteria.add(
			Restrictions.eq("translatedEntity", processCalendarTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType",
			processCalendarTranslation.getTranslatedFieldType()));
		return countByCriteria(detachedCriteria) > 0;
	}

	@Override
	public String getProcessCalendarTranslation(Long processCalendarId, TranslatedFieldType fieldType,
		Locale locale) {
		String hqlQueryTranslation =
			"SELECT pct.value FROM ProcessCalendarTranslation pct "
				+ "WHERE pct.translatedEntity = pc "
				+ "AND pct.locale=:locale AND pct.translatedFieldType=:fieldType";
		
		// COALESCE returns the correlated translation when one exists and otherwise the calendar
		// column. For NAME with no "de" row, the result is the value of pc.name.
		String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " +
			getProcessCalendarColumnNameForFieldType(fieldType) + ") " +
			"FROM ProcessCalendarEntity pc " +
			"WHERE pc.id=:entityId";
		Query query = queryExecutor.createQuery(hqlQuery);
		query.setParameter("entityId", processCalendarId);
		query.setString("locale", locale.getLanguage());
		query.setString("fieldType", fieldType.toString());
		// An unknown calendar id gives an empty list, so get(0) throws IndexOutOfBoundsException.
		// A null result, when both the translation and the column are null, becomes "".
		return (String) Optional.ofNullable(query.list().get(0)).orElse("");
	}

	/**
	 * Only NAME has a column mapping. Any other field type throws IllegalArgumentException before
	 * the query is built.
	 */
	private String getProcessCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
		switch (fieldType) {
			case NAME:
				return "pc.name";
			default:
				throw new IllegalArgumentException(
					"Wrong translated field type - " + fieldType.name() + " for ProcessCalendarEntity");
		}
	}
}
