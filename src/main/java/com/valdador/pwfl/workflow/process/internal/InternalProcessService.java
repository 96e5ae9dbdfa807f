package com.valdador.pwfl.workflow.process.internal;

import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * Process trees (a process, its parent and its subprocesses) and the check that a user can open an
 * activity.
 */
public interface InternalProcessService {

	/** The root of the process tree that the process belongs to. */
	WfProcess getRootProcessId(SharkTransaction transaction, WfProcess wf);

	Set<String> getProcessAndSubProcessIdsRecursive(SharkTransaction transaction, WfProcess wfProcess);

	/** The ids of every process in the tree of the given one. */
	Set<String> getProcessAndSubProcessIds(String processId);

	/** The user's assignment to the open activity; throws where the user cannot open it. */
	WfAssignment checkIfCanOpen(SharkTransaction transaction, String username, String processId, String activityId);
}
