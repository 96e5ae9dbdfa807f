/*
 * Declares the operations on running activities: reading them, their names, variables and
 * assignees, opening them for a user, accepting them, changing their engine state, and keeping
 * their delegation records.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.List;
import java.util.Map;

/**
 * The activities of running processes: reading them and their variables, opening, accepting and
 * changing their state, and the record of their delegations.
 */
public interface ActivityService {

	Activity getActivity(String processId, String activityId, String... joins);

	String getActivityName(String processDefId, String activityDefId);

	Map<String, Object> getActivityContext(String processId, String activityId);

	void setActivityContext(String processId, String activityId, Map<String, Object> activityContext);

	List<String> getAssignments(String processId, String activityId);

	/**
	 * Declares three checked failures that callers must handle: not assigned, already completed
	 * and suspended.
	 */
	void openActivity(String userName, String processId, String activityId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException;

	void openActivity(String userName, String userPassword, String processId, String activityId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException;

	/**
	 * The overload with a domain declares a plain Exception, so its callers must catch broadly.
	 */
	void openActivity(String domain, String userName, String userPassword, String processId, String activityId)
			throws Exception;

	void acceptActivity(AcceptationDefinition definition);

	void changeState(String processId, String activityId, ActivityState state);

	/**
	 * Unlike changeState, reports its outcome as a boolean.
	 */
	boolean changeStateIfPossible(String processId, String activityId, ActivityState state);

	void addActivityDelegation(DelegatedActivity da);

	void deleteActivityDelegation(DelegatedActivity da);

	/**
	 * Returns a single record for the activity and delegated user; the next method returns a list
	 * for the same pair.
	 */
	DelegatedActivity getActivityDelegation(String activityId, String delegatedUserName);

	List<DelegatedActivity> getActivityDelegations(String activityId, String delegatedUserName);

	/**
	 * Deletes the activities from the engine's records, with their assignments.
	 */
	void deleteActivities(List<Activity> activities);
}
