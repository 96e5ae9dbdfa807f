package com.valdador.pwfl.workflow.assignment;

import java.util.Set;

/**
 * A hook told when an activity has gone to other users: the users to notify of it.
 */
public interface AssignmentHook {

	void assignmentTransferred(String processId, String activityId, Set<String> recipients);
}
