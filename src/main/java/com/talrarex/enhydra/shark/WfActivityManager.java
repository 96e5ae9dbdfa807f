package com.talrarex.enhydra.shark;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.ProcessIndexesSynchronization;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;

/**
 * Accepts (completes) an activity for a user: it must be open and, unless ownership is ignored or
 * an administrator accepts it, assigned to the user; the given values are written to it and it is
 * completed. Acceptances of one process run one at a time. An asynchronous manager hands the
 * acceptance to the acceptance pool and returns.
 */
public class WfActivityManager {

	private static final Logger LOG = Logger.getLogger(WfActivityManager.class);
	private static final Map<String, Object> PROCESS_LOCKS = new ConcurrentHashMap<>();
	private static ExecutorService acceptancePool;

	private final String activityId;
	private final String processId;
	private final String userName;
	private final String actionName;
	private final boolean asynchronous;
	private final Map<String, Object> context;
	private boolean ignoreOwnership;
	private boolean administratorMode;
	private I18Nxpdl xpdl;

	public WfActivityManager(String activityId, String processId, String userName, String actionName,
			boolean asynchronous, Map<String, Object> context) {
		this.activityId = activityId;
		this.processId = processId;
		this.userName = userName;
		this.actionName = actionName;
		this.asynchronous = asynchronous;
		this.context = context;
	}

	public static synchronized void prepareActivityAcceptancePool() {
		if (acceptancePool == null) {
			acceptancePool = Executors.newSingleThreadExecutor();
		}
	}

	public static synchronized void terminateActivityAcceptancePool() {
		if (acceptancePool != null) {
			acceptancePool.shutdown();
			acceptancePool = null;
		}
	}

	public String getActivityId() {
		return activityId;
	}

	public String getProcessId() {
		return processId;
	}

	public String getUserName() {
		return userName;
	}

	public void setIgnoreOwnership(boolean ignoreOwnership) {
		this.ignoreOwnership = ignoreOwnership;
	}

	public void setAdministratorMode(boolean administratorMode) {
		this.administratorMode = administratorMode;
	}

	/** The translations of the process's names in the acceptor's language. */
	public void setXpdl(I18Nxpdl xpdl) {
		this.xpdl = xpdl;
	}

	/** Accepts the activity in the thread's engine transaction, or in a new one. */
	public void acceptActivitySequentially() throws Exception {
		if (asynchronous) {
			prepareActivityAcceptancePool();
			WfActivityManager manager = new WfActivityManager(activityId, processId, userName, actionName, false, context);
			manager.ignoreOwnership = ignoreOwnership;
			manager.administratorMode = administratorMode;
			manager.xpdl = xpdl;
			acceptancePool.submit(() -> {
				try {
					manager.acceptActivitySequentially();
				} catch (Exception e) {
					LOG.error("Acceptance of activity [" + activityId + "] of process [" + processId + "] failed", e);
				}
				return null;
			});
			return;
		}
		synchronized (PROCESS_LOCKS.computeIfAbsent(processId, id -> new Object())) {
			TransactionWrapper.get().doInSharkTransaction((SharkTransaction transaction) -> acceptActivitySequentially(transaction));
		}
	}

	public void acceptActivitySequentially(SharkTransaction transaction) throws Exception {
		synchronized (PROCESS_LOCKS.computeIfAbsent(processId, id -> new Object())) {
			WfActivity activity = SharkUtilities.getActivity(transaction, processId, activityId);
			if (activity == null) {
				throw new IllegalStateException("Activity [" + activityId + "] of process [" + processId + "] does not exist");
			}
			if (!activity.state(transaction).startsWith("open")) {
				throw new IllegalStateException("Activity [" + activityId + "] of process [" + processId + "] is already closed");
			}
			WfAssignment assignment = assignmentOf(transaction, activity);
			if (!ignoreOwnership && !administratorMode && assignment == null) {
				throw new IllegalStateException("Activity [" + activityId + "] is not assigned to [" + userName + "]");
			}
			if (context != null && !context.isEmpty()) {
				activity.set_result(transaction, context);
			}
			if (assignment != null) {
				// the user accepts it before completing it, so that the engine records him as its performer
				assignment.set_accepted_status(transaction, true);
			}
			activity.complete(transaction);
			SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction)
					.addTransactionSynchronization(new ProcessIndexesSynchronization(processId));
		}
	}

	/** The user's assignment of the activity; null where he has none. */
	private WfAssignment assignmentOf(SharkTransaction transaction, WfActivity activity) throws Exception {
		WfAssignmentIterator assignments = activity.get_iterator_assignment(transaction);
		for (int i = assignments.how_many(transaction); i > 0; i--) {
			WfAssignment assignment = assignments.get_next_object(transaction);
			if (userName != null && userName.equals(assignment.assignee(transaction).resource_key(transaction))) {
				return assignment;
			}
		}
		return null;
	}
}
