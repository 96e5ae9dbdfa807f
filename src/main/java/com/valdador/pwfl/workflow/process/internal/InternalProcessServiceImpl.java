/*
 * Navigates Shark process hierarchies and checks whether a user may open an activity.
 * getRootProcessId climbs from a process through requesting activities to the top process, and
 * getProcessAndSubProcessIdsRecursive walks down again, collecting each process key and those of
 * the subprocesses activities perform. getProcessAndSubProcessIds chains the two in the current
 * Shark transaction, so any process in a tree yields the ids of the whole tree. checkIfCanOpen
 * looks up the user's assignment and turns each reason for refusal into a domain exception.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.google.common.collect.Sets;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.process.internal.exception.ActivitySuspended;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptedOrAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.internal.exception.ProcessLockTimeoutException;

import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.enhydra.shark.WfActivityWrapper;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("internalProcessService")
public class InternalProcessServiceImpl implements InternalProcessService {

	private static final Logger log = LoggerFactory.getLogger(InternalProcessServiceImpl.class);
	
	@Autowired
	private SharkTransactionManager sharkTransactionManager;
	
	@Override
	public WfProcess getRootProcessId(SharkTransaction transaction, WfProcess wf) {
		try {
			WfRequester requester = wf.requester(transaction);
			// A requester that is an activity wrapper means this process was started as a
			// subprocess, so the search continues from the containing process. Any other
			// requester, or none, makes wf the root.
			if (requester instanceof WfActivityWrapper) {
				WfActivityWrapper req = (WfActivityWrapper) requester;
				WfProcess wfProcess = req.container(transaction);
				return getRootProcessId(transaction, wfProcess);
			}
		} catch (BaseException e) {
			log.error("Failed to get root process", e);
			throw new ServiceException(e);
		}
		return wf;
	}

	@Override
	public Set<String> getProcessAndSubProcessIdsRecursive(SharkTransaction transaction, WfProcess wfProcess) {
		try {
			final Set<String> allProcessIds = Sets.newHashSet();
			// The set removes duplicate keys, and it always holds at least the starting process
			// key.
			allProcessIds.add(wfProcess.key(transaction));
			
			WfActivityIterator stepIterator = wfProcess.get_iterator_step(transaction);
			WfActivity[] wfActivities = stepIterator.get_next_n_sequence(transaction, 0);
			for (int i = 0; i < wfActivities.length; i++) {
				WfProcess[] performerSeq = wfActivities[i].get_sequence_performer(transaction, 0);
				// Only the first performer of each activity is followed. For example, root R whose
				// activity performs S, whose activity performs T, yields {R, S, T}.
				if (performerSeq.length > 0) {
					final WfProcess wf = performerSeq[0];
					allProcessIds.addAll(getProcessAndSubProcessIdsRecursive(transaction, wf));
				}
			}
			return allProcessIds;
		} catch (Exception e) {
			log.error("Failed to get all subprocess ids", e);
			throw new ServiceException(e);
		}
	}

	@Override
	@SharkTransactional
	public Set<String> getProcessAndSubProcessIds(String processId) {
		try {
			// Uses the transaction the manager supplies within the @SharkTransactional boundary,
			// so the upward and downward walks see the same state.
			final SharkTransaction sharkTransaction = sharkTransactionManager.getSharkTransaction();
			final WfProcess wfProcess = SharkFunctions.getWfProcess(sharkTransaction, processId);
			final WfProcess rootProcess = getRootProcessId(sharkTransaction, wfProcess);
			return getProcessAndSubProcessIdsRecursive(sharkTransaction, rootProcess);
		} catch (Exception e) {
			log.error("Failed to get process and subprocess ids", e);
			throw new ServiceException(e);
		}
	}
	
	@Override
	@SneakyThrows
    public WfAssignment checkIfCanOpen(SharkTransaction transaction, String username, String processId, String activityId) {
        ExecutionAdministration executionAdministration = SharkUtils.createExecutionAdministration(username);

        WfResource newResource = executionAdministration.getResource(transaction, username);
        Optional<WfAssignment> currentAssignmentOpt;
        try {
            currentAssignmentOpt = Optional.ofNullable(SharkFunctions.GetWfAssignment(transaction, executionAdministration, processId, activityId, username));
        } catch (Exception ex) {
        	Throwable rootCause = ExceptionUtils.getRootCause(ex);
        	// A lock timeout, detected by its root cause, is reported with its process id. Any
        	// other lookup failure counts as having no assignment.
        	if (rootCause instanceof LockTimeoutException) {
        		log.error("Exception: {}", ex.getMessage(), ex);
        		LockTimeoutException lockException = (LockTimeoutException)rootCause;
				throw new ProcessLockTimeoutException(lockException.getProcessId(), ex);
			}
        	currentAssignmentOpt = Optional.empty();
        }

        try {       
        	// No assignment means the activity is taken: if its status is PROCESSING, another user
        	// is still accepting it; otherwise it is already accepted.
        	if (currentAssignmentOpt.isPresent() == false) {
        		ActivityStatus currentStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
        		if (currentStatus.getTypeAsEnum() == ActivityStatusType.PROCESSING) {
        			throw new AlreadyAcceptingByAnotherUser();
        		} else {
        			throw new AlreadyAccepted();
        		}        		
        	}
                
            WfAssignment currentAssignment = currentAssignmentOpt.get();
            // The assignment exists, but it does not belong to this user's resource.
            if (newResource.is_member_of_work_items(transaction, currentAssignment) == false) {
                throw new AlreadyAcceptingByAnotherUser();
            }

            String state = currentAssignment.activity(transaction).state(transaction);
            // Suspended activities cannot be opened, even by their assignee.
            if (state.equals("open.not_running.suspended")) {
				throw new ActivitySuspended();
            }

            return currentAssignment;
        } catch(Exception ex) {
            throw new AlreadyAcceptedOrAcceptingByAnotherUser(ex);
        }
    }

}
