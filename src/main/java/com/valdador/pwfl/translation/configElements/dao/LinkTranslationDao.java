/*
 * Declares data access for link translations: the editable dao operations, a lookup by locale with
 * optional joins, and an existence check.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.LinkTranslation;

import java.util.List;
import java.util.Locale;

/**
 * The operations that LinkTranslationDaoImpl offers.
 */
public interface LinkTranslationDao extends EditableDao<LinkTranslation, Long> {

	List<LinkTranslation> findByLocale(Locale locale, String... joins);

	boolean translationExists(LinkTranslation linkTranslation);
}
