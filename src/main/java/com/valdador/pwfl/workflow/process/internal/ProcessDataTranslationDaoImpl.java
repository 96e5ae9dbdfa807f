/*
 * Hibernate DAO for process data translations. It finds them by locale and checks whether another
 * translation already covers the same entity, field type and locale.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessDataTranslation;
import com.valdador.pwfl.workflow.process.ProcessDataTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessDataTranslationDaoImpl extends HibernateEditableDao<ProcessDataTranslation, Long>
		implements ProcessDataTranslationDao {

	@Override
	public List<ProcessDataTranslation> findByLocale(Locale locale, String... joins) {
		// Locales are stored as language tags, so Locale.US matches rows whose locale is "en-US".
		return findByProperty("locale", locale.toLanguageTag(), null, null, joins);
	}

	@Override
	public boolean translationExists(ProcessDataTranslation translation) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessDataTranslation.class)
				.add(Restrictions.eq("translatedEntity", translation.getTranslatedEntity()))
				.add(Restrictions.eq("translatedFieldType", translation.getTranslatedFieldType()))
				.add(Restrictions.eq("locale", translation.getLocale()));
		// A saved translation's own row is left out, so updating it is not counted as a clash; a
		// new one with a null id is checked against all rows.
		if (translation.getId() != null) {
			dc.add(Restrictions.ne("id", translation.getId()));
		}
		return countByCriteria(dc) > 0;
	}
}
