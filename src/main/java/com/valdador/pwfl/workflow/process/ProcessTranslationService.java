package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

/**
 * The names of process instances in each language.
 */
public interface ProcessTranslationService extends BaseFinder<ProcessTranslationTable, Long> {

	List<ProcessTranslationTable> getByProcessId(String processId);
}
