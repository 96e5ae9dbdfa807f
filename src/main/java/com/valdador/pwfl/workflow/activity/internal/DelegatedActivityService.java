/*
 * Declares reading, adding and deleting the records of activities handed from one user to another.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.util.List;

/**
 * The records of activities that went from one user to another.
 */
public interface DelegatedActivityService {

	DelegatedActivity getActivityDelegation(String activityId, String delegatedUserName);

	List<DelegatedActivity> getActivityDelegations(String activityId, String delegatedUserName);

	/**
	 * Overload keyed by the activity id alone.
	 */
	List<DelegatedActivity> getActivityDelegations(String activityId);

	void addActivityDelegation(DelegatedActivity da);

	void deleteActivityDelegation(DelegatedActivity da);
}
