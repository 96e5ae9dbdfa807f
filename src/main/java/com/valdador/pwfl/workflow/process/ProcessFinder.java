package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.process.search.IndexFilter;

import java.util.List;
import java.util.Map;

/**
 * Finds processes of a definition by the values of their indexes.
 */
public interface ProcessFinder {

	List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, String... joins);

	List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, String... joins);

	List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes);

	String findProcessIdByActivityId(String activityId);
}
