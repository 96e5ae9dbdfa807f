/*
 * Declares data access for document class translations: the editable dao's operations, a
 * per-locale lookup that takes optional joins, and an existence check.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.DocumentClassTranslation;

import java.util.List;
import java.util.Locale;

/**
 * The operations that DocumentClassTranslationDaoImpl offers.
 */
public interface DocumentClassTranslationDao extends EditableDao<DocumentClassTranslation, Long> {

	List<DocumentClassTranslation> findByLocale(Locale locale, String... joins);

	boolean translationExists(DocumentClassTranslation docClassTranslation);
}
