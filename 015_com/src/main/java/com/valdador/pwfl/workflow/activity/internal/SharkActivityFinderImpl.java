/*
 * Looks up workflow activities in the Shark engine, using the Shark transaction that
 * SharkTransactionManager holds for the current @SharkTransactional call. Single lookups go to the
 * injected "sharkActivityService". The list finders read every step of a process through its step
 * iterator and turn each WfActivity into an Activity with SharkWrapperUtils. findNextActivities
 * and findPreviousActivity pick activities by comparing creation and state-change times with those
 * of a reference activity. Engine errors are rethrown wrapped in ServiceException.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.shark.SharkWrapperUtils;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sharkActivityFinder")
public class SharkActivityFinderImpl extends ActivityFinderImpl implements ActivityFinder {
	private static final Logger log = LoggerFactory.getLogger(SharkActivityFinderImpl.class);
	
	@Autowired
	private SharkTransactionManager sharkTxManager;
	@Resource(name = "sharkActivityService")
	private ActivityService as;
	
	@Override
	@SharkTransactional
	public Activity getActivity(String processId, String activityId,
			String... joins) {
		// The lookup and its joins are resolved entirely by the ActivityService bean named
		// "sharkActivityService".
		return as.getActivity(processId, activityId, joins);
	}

	@Override
	@SharkTransactional
	public List<Activity> findOpenedActivities(String processId) {
		try {
			SharkTransaction st = sharkTxManager.getSharkTransaction();
			WfProcess proc = getWfProcess(st, processId);
			if (proc == null) {
				throw new IllegalStateException("Process [" + processId
						+ "] does not exist");
			}
			// The iterator is read exactly how_many times, so the count and the reads must use the
			// same transaction st.
			WfActivityIterator iter = proc.get_iterator_step(st);
			int count = iter.how_many(st);
			List<Activity> acts = new ArrayList<Activity>();
			for (int i = 0; i < count; i++) {
				WfActivity act = iter.get_next_object(st);
				String state = act.state(st);

				// The raw Shark state string is mapped to an ActivityState, and only activities in
				// an open state are converted and returned.
				if (ActivityState.isOpen(ActivityState.getState(state))) {
					acts.add(SharkWrapperUtils.convertActivity(act, st));
				}
			}
			return acts;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private WfProcess getWfProcess(SharkTransaction st, String processId) {
		try {
			return SharkFunctions.getWfProcess(st, processId);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	@Override
	@SharkTransactional
	public List<Activity> findNextActivities(String processId, String activityId) {
		SharkTransaction st = sharkTxManager.getSharkTransaction();
		Activity prev = getActivity(processId, activityId);
		// Following activities are looked for only once the reference activity has closed, so a
		// missing or still-open activity gives an empty list rather than an error.
		if (prev == null || prev.isOpen()) {
			return new ArrayList<Activity>();
		}
		List<WfActivity> wfActs = getActivitiesFromProcess(processId);
		List<Activity> acts = new ArrayList<Activity>();

		for (WfActivity wfActivity : wfActs) {
			// Every activity of the process, whatever its state, is returned if it was created
			// strictly after the reference activity.
			if (isCreatedAfter(prev, wfActivity)) {
				acts.add(SharkWrapperUtils.convertActivity(wfActivity, st));
			}
		}
		return acts;
	}

	private boolean isCreatedAfter(Activity prev, WfActivity wfActivity) {
		SharkTransaction st = sharkTxManager.getSharkTransaction();
		try {
			// The creation time is looked up by the process key and activity key taken from the
			// engine object itself.
			String processId = wfActivity.container(st).key(st);
			String activityId = wfActivity.key(st);
			Date created = SharkWrapperUtils.getActivityCreatedTime(st,
					processId, activityId);
			// Date.after is strict, so an activity created in the same millisecond as prev is not
			// counted as next.
			if (created.after(prev.getCreatedTime())) {
				return true;
			} else {
				return false;
			}
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}

	private List<WfActivity> getActivitiesFromProcess(String processId) {
		try {
			SharkTransaction st = sharkTxManager.getSharkTransaction();
			WfProcess proc = getWfProcess(st, processId);
			if (proc == null) {
				throw new IllegalStateException("Process [" + processId
						+ "] does not exist");
			}
			WfActivityIterator iter = proc.get_iterator_step(st);
			int count = iter.how_many(st);
			List<WfActivity> acts = new ArrayList<WfActivity>();
			for (int i = 0; i < count; i++) {
				WfActivity act = iter.get_next_object(st);
				acts.add(act);
			}
			return acts;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	@Override
	@SharkTransactional
	public List<Activity> findByProcessId(String processId, String... joins) {
		SharkTransaction st = sharkTxManager.getSharkTransaction();
		List<WfActivity> wfActs = getActivitiesFromProcess(processId);
		List<Activity> acts = new ArrayList<Activity>();
		for (WfActivity wfActivity : wfActs) {
			acts.add(SharkWrapperUtils.convertActivity(wfActivity, st, joins));
		}
		return acts;
	}
	
	@Override
	@SharkTransactional
	public Activity findPreviousActivity(String processId, String activityId) {
		log.debug("Wyszukuję poprzednie zadanie dla zadania [{}] w procesie [{}]", activityId, processId);
		SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();
		WfActivity previousActivity = null;
		try {
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(sharkTransaction, processId);
			long createdTime = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityCreatedTime(sharkTransaction, processId, activityId);
			// Only activities in the "closed.completed" state are candidates for the previous
			// activity.
			WfActivityIterator iterator = wfProcess.get_activities_in_state(sharkTransaction, "closed.completed");
			WfActivity temp = null;
			temp = iterator.get_next_object(sharkTransaction);
			// Starting at 0 lets the first candidate with a positive time win. With createdTime
			// 1000 and candidate times 400, 900 and 1000, the result is 900, because 1000 is not
			// strictly earlier.
			long latestTime = 0;
			// The latest completed activity whose state changed before the given activity was created
			while(temp != null) {
				long temptime = temp.last_state_time(sharkTransaction).time;
				if (latestTime < temptime && temptime < createdTime)
				{
					latestTime = temptime;
					previousActivity = temp;
				}
				// A BaseException while advancing the iterator ends the loop, and the best
				// candidate found so far is kept.
				try {
					temp = iterator.get_next_object(sharkTransaction);
				} catch (BaseException e) {
					temp = null;
				}
			}
			// Null means no completed activity changed state before the given activity was
			// created.
			if(previousActivity == null) {
				log.debug("Nie znaleziono poprzedniego zadania dla zadania [{}] w procesie [{}]", activityId, processId);
				return null;
			}
			log.debug("Znaleziono poprzednie zadanie [{}] dla zadania [{}] w procesie [{}]", new Object[] {previousActivity.key(sharkTransaction), activityId, processId});
			return SharkWrapperUtils.convertActivity(previousActivity, sharkTransaction);
		}
		catch (Exception e) {
			throw new ServiceException(e);
		}
	}

}
