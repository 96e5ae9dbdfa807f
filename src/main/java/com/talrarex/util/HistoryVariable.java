/*
 * Reads a process's activities through the activity finder, sorts them by creation time and turns
 * each into an immutable row of display strings for a history view.
 */
package com.talrarex.util;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.activity.Activity;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * One activity of a process's history: its name, when it was created and finished, who did it,
 * and the numeric code of its state (see Tools.ChangeStateName).
 */
public class HistoryVariable
{
	private final String activityName;
	private final String activityCreateTime;
	private final String activityFinishTime;
	private final String activityPerformer;
	private final String activityState;

	private HistoryVariable(Activity activity)
	{
		activityName = activity.getName();
		activityCreateTime = format(activity.getCreatedTime());
		// An activity that is still open has no finish time, so it shows an empty string rather
		// than the time of its last state change.
		activityFinishTime = activity.isOpen() ? "" : format(activity.getLastStateTime());
		activityPerformer = activity.getResourceId();
		// false selects the activity numbering, so the code is odd, e.g. 1000001 for a running
		// activity.
		activityState = String.valueOf(Tools.GetStateCode(activity.getState().getSharkState(), false));
	}

	private static String format(Date date)
	{
		// Dates print in the server's time zone; a missing date becomes an empty string.
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * The activities of the process, oldest first.
	 */
	public static HistoryVariable[] getProcessHistory(String sProcessId)
	{
		// Activities without a creation time sort before all others.
		return FinderFactory.getActivityFinder().findByProcessId(sProcessId).stream()
				.sorted(Comparator.comparing(Activity::getCreatedTime, Comparator.nullsFirst(Comparator.naturalOrder())))
				.map(HistoryVariable::new)
				.toArray(HistoryVariable[]::new);
	}

	public String getActivityName()
	{
		return activityName;
	}

	public String getActivityCreateTime()
	{
		return activityCreateTime;
	}

	public String getActivityFinishTime()
	{
		return activityFinishTime;
	}

	public String getActivityPerformer()
	{
		return activityPerformer;
	}

	public String getActivityState()
	{
		return activityState;
	}
}
