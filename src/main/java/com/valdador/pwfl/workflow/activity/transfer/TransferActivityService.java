/*
 * Declares three overloads of transfer, which differ in how the old and new users are given.
 */
package com.valdador.pwfl.workflow.activity.transfer;

import java.util.Map;
import java.util.Set;

/**
 * Hands an activity over from its users to others.
 */
public interface TransferActivityService {

	void transfer(String processId, String activityId, Map<String, Set<String>> transfers, boolean replaceVariables);

	void transfer(String processId, String activityId, String oldUserName, Set<String> newUsersNames, boolean replaceVariables);

	/**
	 * This overload names no old user, only the new ones.
	 */
	void transfer(String processId, String activityId, Set<String> newUsersNames, boolean replaceVariables);
}
