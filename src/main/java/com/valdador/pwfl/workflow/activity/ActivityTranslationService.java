package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

/**
 * The names of activity definitions in each language.
 */
public interface ActivityTranslationService extends BaseFinder<ActivityTranslationTable, Long> {

	List<ActivityTranslationTable> getByDefinitionId(String packageId, String processDefId, String activityDefId);
}
