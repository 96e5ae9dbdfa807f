package com.talrarex.util;

import com.valdador.pwfl.util.SharkUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The engine's processes and activities, and their definitions, as the workflow code asks for
 * them; the engine's checked exceptions are rethrown as they are, undeclared.
 */
public final class SharkFunctions {

	private SharkFunctions() {
	}

	public static XpdlPackageManager getPackageManager() {
		return XpdlPackageManager.getInstance();
	}

	private static ExecutionAdministration executionAdministration() {
		return SharkUtils.getExecutionAdministration();
	}

	/**
	 * The engine's execution administration, for work in the transaction.
	 */
	public static ExecutionAdministration getExecutionAdministration(SharkTransaction transaction) {
		return executionAdministration();
	}

	private static AdminMisc adminMisc() {
		return Shark.getInstance().getAdminInterface().getAdminMisc();
	}

	/**
	 * The process, read outside of any transaction of the caller's.
	 */
	@SneakyThrows
	public static WfProcess getWfProcess(String processId) {
		return executionAdministration().getProcess(null, processId);
	}

	/**
	 * The process's variables by their ids.
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	public static Map<String, String> GetProcessContext(WfProcess process) {
		return process.process_context(null);
	}

	@SneakyThrows
	public static WfProcess getWfProcess(SharkTransaction st, String processId) {
		return executionAdministration().getProcess(st, processId);
	}

	@SneakyThrows
	public static WfActivity getWfActivity(SharkTransaction st, String processId, String activityId) {
		return executionAdministration().getActivity(st, processId, activityId);
	}

	@SneakyThrows
	public static WfActivity GetWfActivity(SharkTransaction st, ExecutionAdministration ea, String processId, String activityId) {
		return ea.getActivity(st, processId, activityId);
	}

	/** The assignments of the process's activities in those states, by activity id; activities with none are left out. */
	@SneakyThrows
	public static Map<String, WfAssignment[]> getWfAssignments(SharkTransaction st, String processId, String[] states) {
		Map<String, WfAssignment[]> assignments = new LinkedHashMap<>();
		List<String> wanted = Arrays.asList(states);
		WfActivityIterator activities = getWfProcess(st, processId).get_iterator_step(st);
		for (int i = activities.how_many(st); i > 0; i--) {
			WfActivity activity = activities.get_next_object(st);
			WfAssignment[] found = activity.get_sequence_assignment(st, 0);
			if (wanted.contains(activity.state(st)) && found.length > 0) {
				assignments.put(activity.key(st), found);
			}
		}
		return assignments;
	}

	/** The assignment of the activity to the user, or null where the activity has none to the user. */
	@SneakyThrows
	public static WfAssignment GetWfAssignment(SharkTransaction st, ExecutionAdministration ea, String processId,
			String activityId, String userName) {
		try {
			return ea.getAssignment(st, processId, activityId, userName);
		} catch (BaseException e) {
			return null;
		}
	}

	@SneakyThrows
	public static String getProcessDefId(String processId) {
		return adminMisc().getProcessDefinitionId(processId);
	}

	@SneakyThrows
	public static String getProcessDefId(SharkTransaction st, String processId) {
		return adminMisc().getProcessMgrProcDefId(st, getWfProcess(st, processId).manager(st).name(st));
	}

	/** The activity's definition id; null for no activity (the process's variables without an activity's). */
	@SneakyThrows
	public static String getActivityDefId(SharkTransaction st, String processId, String activityId) {
		return activityId == null ? null : adminMisc().getActivityDefinitionId(st, processId, activityId);
	}

	/**
	 * The process's definition id; null where the engine does not know the process. Unchecked
	 * exceptions, such as a lock timeout, pass.
	 */
	public static String tryGetProcessDefId(SharkTransaction st, String processId) {
		try {
			return getProcessDefId(st, processId);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The activity's definition id; null where the engine does not know the process or the
	 * activity. Unchecked exceptions pass.
	 */
	public static String tryGetActivityDefId(SharkTransaction st, String processId, String activityId) {
		try {
			return getActivityDefId(st, processId, activityId);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The activity's definition, in the package version that its process was started from.
	 */
	@SneakyThrows
	public static Activity getActivityDefinition(SharkTransaction st, String processId, String activityId) {
		Package pack = getPackageManager().getPackageByProcessId(st, processId);
		return pack.getWorkflowProcess(getProcessDefId(st, processId)).getActivity(getActivityDefId(st, processId, activityId));
	}

	/**
	 * The process definition, in the current version of the package that defines it; null when no
	 * package does.
	 */
	public static WorkflowProcess getWorkflowProcessByDefId(String processDefId) {
		Package pack = getPackageManager().getPackageByProcessDefinitionId(processDefId);
		return pack == null ? null : pack.getWorkflowProcess(processDefId);
	}

	public static WorkflowProcess getWorkflowProcessByDefId(String processDefId, String packageId) {
		Package pack = getPackageManager().getPackage(packageId);
		return pack == null ? null : pack.getWorkflowProcess(processDefId);
	}

	/**
	 * The process definition in the given version of the package; null when there is no such version.
	 */
	public static WorkflowProcess getWorkflowProcessByDefId(String processDefId, String packageId, String packageVersion) {
		Package pack = getPackageManager().getPackage(packageId, packageVersion);
		return pack == null ? null : pack.getWorkflowProcess(processDefId);
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public static Map<String, Object> GetActivityContext(SharkTransaction st, WfActivity activity) {
		return activity.process_context(st);
	}

	/**
	 * Ends the transaction, in the caller's finally block: unlocks the processes that it locked and
	 * releases it; a failure is only logged, so that it does not hide the caller's own.
	 */
	public static void ClearSharkTransaction(SharkTransaction st) {
		try {
			try {
				Shark.getInstance().unlockProcesses(st);
			} finally {
				st.release();
			}
		} catch (Exception e) {
			org.slf4j.LoggerFactory.getLogger(SharkFunctions.class).error(e.getMessage(), e);
		}
	}

	/** The process's variables by their ids, read in the caller's transaction. */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	public static Map<String, Object> GetProcessContext(SharkTransaction st, WfProcess process) {
		return process.process_context(st);
	}

	/**
	 * The activity of the process closed last before the given one last changed its state (for an
	 * open activity: before it was activated); null where there is none.
	 */
	@SneakyThrows
	public static WfActivity getPreviousActivity(SharkTransaction st, String processId, String activityId) {
		long before = getWfActivity(st, processId, activityId).last_state_time(st).getTime();
		WfActivity previous = null;
		long previousTime = Long.MIN_VALUE;
		WfActivityIterator activities = getWfProcess(st, processId).get_iterator_step(st);
		for (int i = activities.how_many(st); i > 0; i--) {
			WfActivity activity = activities.get_next_object(st);
			long time = activity.last_state_time(st).getTime();
			if (!activity.key(st).equals(activityId) && activity.state(st).startsWith("closed") && time <= before && time > previousTime) {
				previous = activity;
				previousTime = time;
			}
		}
		return previous;
	}

	@SneakyThrows
	public static WfProcess GetWfProcess(SharkTransaction st, ExecutionAdministration ea, String processId) {
		return ea.getProcess(st, processId);
	}

	/**
	 * The activity's result: the variables that it hands to its process when it completes.
	 */
	@SneakyThrows
	public static void SetActivityResult(SharkTransaction st, WfActivity activity, Map<String, ?> result) {
		activity.set_result(st, result);
	}

	/** The process's activities that are not closed (started or waiting to be), a new one among them. */
	@SneakyThrows
	public static Set<WfActivity> getRunningActivitiesForProcess(SharkTransaction st, String processId) {
		Set<WfActivity> running = new LinkedHashSet<WfActivity>();
		WfActivityIterator activities = getWfProcess(st, processId).get_iterator_step(st);
		for (int i = activities.how_many(st); i > 0; i--) {
			WfActivity activity = activities.get_next_object(st);
			if (activity.state(st).startsWith("open")) {
				running.add(activity);
			}
		}
		return running;
	}

	/** Sets the process's variables from the map; true once they are set. */
	public static boolean SetProcessContext(SharkTransaction st, WfProcess process, Map processCtx) throws Exception {
		process.set_process_context(st, processCtx);
		return true;
	}
}
