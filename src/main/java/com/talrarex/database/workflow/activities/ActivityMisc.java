package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.List;

/**
 * The activities of the workflow engine as the menu's tabs ask for them.
 */
public class ActivityMisc {

	/**
	 * The open activities that are assigned to the user (the engine's activity finder).
	 */
	public static List<Activity> checkActivitiesAssignedToUser(String userName) {
		return FinderFactory.getActivityFinder().findActivitiesAssignedToUser(userName);
	}
}
