package com.valdador.pwfl.workflow.assignment;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives activities to users and moves them from one user to others.
 */
public interface AssignmentService {

	void assignActivityToUser(String processId, String activityId, String userName) throws Exception;

	List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser,
			Map<String, List<UserAssignmentDto>> assignments);

	List<Map<String, Object>> transferToUsersAndReturnAssignments(String processDefId, String activityDefId, String oldUser,
			List<String> newUsers, Map<String, List<UserAssignmentDto>> allAssignments, boolean skipSubstitutions,
			boolean skipNotifications);

	/** The assignments of the users to activities of those definitions, by user name. */
	Map<String, List<UserAssignmentDto>> getAllUserAssignments(Set<String> allUsers, Set<String> allActivitiesDefId);
}
