/*
 * Declares data access for document class index translations: the editable dao's generic
 * operations, a lookup of all translations of one locale with optional joins, and an existence
 * check.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;

import java.util.List;
import java.util.Locale;

/**
 * The operations that DocumentClassIndexTranslationDaoImpl offers.
 */
public interface DocumentClassIndexTranslationDao extends EditableDao<DocumentClassIndexTranslation, Long> {

	List<DocumentClassIndexTranslation> findByLocale(Locale locale, String... joins);

	boolean translationExists(DocumentClassIndexTranslation docClassIndexTranslation);
}
