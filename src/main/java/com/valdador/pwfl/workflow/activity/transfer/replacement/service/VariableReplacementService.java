package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import java.util.List;
import java.util.concurrent.ExecutionException;

public interface VariableReplacementService {

	/** Writes the new user's data in place of the old users' in the process's and the activity's variables. */
	void replace(String processId, String activityId, List<String> oldUsernames, String newUsername)
			throws ExecutionException;
}
