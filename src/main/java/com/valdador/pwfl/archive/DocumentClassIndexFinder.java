/*
 * Declares lookups of document class indexes by class and by id, with optional joins, and of the
 * index translations for a locale, on top of the generic finder operations.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import java.util.List;
import java.util.Locale;

/**
 * The operations that DocumentClassIndexServiceImpl offers.
 */
public interface DocumentClassIndexFinder extends BaseFinder<DocumentClassIndex, Long> {

	List<DocumentClassIndex> findByDocumentClass(Long docClassId);

	DocumentClassIndex findById(Long id);

	DocumentClassIndex findById(Long id, String... joins);

	List<DocumentClassIndexTranslation> findDocumentClassIndexTranslationsForLocale(Locale locale, String... joins);
}
