package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableService;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The settings of process definitions and their activities, and their translations.
 */
public interface ProcessDataService extends EditableService<ProcessData, Long> {

	Optional<ProcessData> findProcessData(String processTypeName, String taskTypeName, String processFieldName);

	/** The value of the setting, or an empty string where there is none. */
	String getProcessData(String processTypeName, String taskTypeName, String processFieldName);

	void saveProcessData(String processTypeName, String taskTypeName, String processFieldName, String processFieldValue);

	List<ProcessDataTranslation> getProcessDataTranslationsForLocale(Locale locale, String... joins);

	void updateProcessDataTranslation(Long id, String newValue);

	void deleteProcessDataTranslation(Long id);

	Long addProcessDataTranslation(Long processDataId, ProcessDataTranslation processDataTranslation);

	void deleteProcessDataTranslationsForLocale(Locale locale);
}
