package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Locale;

/**
 * Reads and writes the translations of process settings.
 */
public interface ProcessDataTranslationDao extends EditableDao<ProcessDataTranslation, Long> {

	List<ProcessDataTranslation> findByLocale(Locale locale, String... joins);

	/** Whether another translation of the same setting, field and locale is stored. */
	boolean translationExists(ProcessDataTranslation translation);
}
