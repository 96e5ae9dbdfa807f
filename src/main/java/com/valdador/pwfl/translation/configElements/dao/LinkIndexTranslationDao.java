/*
 * Declares data access for link index translations: the editable dao operations, a per-locale
 * lookup with optional joins, and an existence check.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.LinkIndexTranslation;

import java.util.List;
import java.util.Locale;

/**
 * The operations that LinkIndexTranslationDaoImpl offers.
 */
public interface LinkIndexTranslationDao extends EditableDao<LinkIndexTranslation, Long> {

	List<LinkIndexTranslation> findByLocale(Locale locale, String... joins);

	boolean translationExists(LinkIndexTranslation linkIndexTranslation);
}
