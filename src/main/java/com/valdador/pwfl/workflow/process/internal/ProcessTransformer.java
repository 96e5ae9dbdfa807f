/*
 * Hibernate passes each result row with its column aliases to transformTuple. That method picks
 * out the ProcessEntity and copies the scalar columns named by the given indexes into its
 * indexValues. transformList returns the list unchanged.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessIndex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

/**
 * Turns a row of the search of a process definition's index table into its process, holding the
 * row's index values by the indexes' ids.
 */
public class ProcessTransformer implements ResultTransformer {

	private static final long serialVersionUID = 1L;

	private final List<ProcessIndex> indexes;
	private final String processDefId;

	public ProcessTransformer(List<ProcessIndex> indexes, String processDefId) {
		this.indexes = indexes;
		this.processDefId = processDefId;
	}

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		ProcessEntity process = null;
		// The map keeps the row's column order; a repeated alias keeps its last value.
		Map<String, Object> values = new LinkedHashMap<>();
		for (int i = 0; i < tuple.length; i++) {
			if (tuple[i] instanceof ProcessEntity entity) {
				process = entity;
			} else if (aliases[i] != null) {
				values.put(aliases[i], tuple[i]);
			}
		}
		// A row without an entity column fails here instead of putting null into the result list.
		if (process == null) {
			throw new IllegalStateException("No process in a row of the index table of " + processDefId);
		}
		for (ProcessIndex index : indexes) {
			// Every index gets an entry, null where the row had no column of that alias: indexes a
			// and b over a row holding only a give {a=value, b=null}.
			process.getIndexValues().put(index.getId(), values.get(index.getId()));
		}
		return process;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List transformList(List list) {
		return list;
	}
}
