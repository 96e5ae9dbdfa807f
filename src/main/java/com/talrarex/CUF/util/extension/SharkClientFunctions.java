/*
 * Wraps the engine's process and activity context calls: each getter copies the context into a new
 * HashMap, and each setter passes a whole map back. A change made to a copy reaches the engine
 * only through the matching setter.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.util.SharkFunctions;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

/**
 * The variables of a process and of its activities, read and written in the caller's engine
 * transaction.
 */
public class SharkClientFunctions {

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getProcessContextMap(SharkTransaction st, String processId) throws Exception {
		// The returned copy is detached from the engine's map: edit it, then pass it to
		// setProcessContextMap to store the change.
		return new HashMap<String, Object>(SharkFunctions.getWfProcess(st, processId).process_context(st));
	}

	public static void setProcessContextMap(SharkTransaction st, String processId, Map<String, Object> context) throws Exception {
		SharkFunctions.getWfProcess(st, processId).set_process_context(st, context);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getActivityContextMap(SharkTransaction st, String processId, String activityId) throws Exception {
		// The activity is found by process id and activity id, and its context is copied the same
		// way as the process context.
		return new HashMap<String, Object>(SharkFunctions.getWfActivity(st, processId, activityId).process_context(st));
	}

	public static void setActivityContextMap(SharkTransaction st, String processId, String activityId, Map<String, Object> context)
			throws Exception {
		SharkFunctions.getWfActivity(st, processId, activityId).set_process_context(st, context);
	}
}
