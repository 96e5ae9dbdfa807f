package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.ActivityCreationHook;

/**
 * The engine's activity creation hook (ActivityCreationHookClassName in PlusWorkflow.conf): each new
 * activity takes the documents of the activities that it follows, and a first activity those attached to
 * its process in the engine's transaction, as a transfer of an activity hands them on.
 */
public class ActivityDocumentCreationHook implements ActivityCreationHook {

	@Override
	public void activityCreated(SharkTransaction t, String processId, String activityId, List<String> previousActivityIds) {
		ServiceFactory.getActivityDocumentService().rewriteProcessDocuments(processId, activityId, previousActivityIds, t);
	}
}
