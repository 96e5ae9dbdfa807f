package org.enhydra.shark.api.internal.working;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Stand-in for the workflow engine: the plug-in that the settings name (ActivityCreationHookClassName),
 * called in the engine's transaction for each activity that the engine creates, before it runs, with
 * the activities that it follows (none for the first activities of a process).
 */
public interface ActivityCreationHook {

    void activityCreated(SharkTransaction t, String processId, String activityId, List<String> previousActivityIds);
}
