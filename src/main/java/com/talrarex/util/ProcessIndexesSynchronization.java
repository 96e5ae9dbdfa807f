package com.talrarex.util;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronizationAdapter;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Objects;

import org.enhydra.shark.api.client.wfmodel.WfActivity;

/**
 * Writes the process's variables into its definition's index table before the engine transaction
 * commits; one per process and transaction. Where an activity of the process that is still open
 * changed them last, its variables are written.
 */
public class ProcessIndexesSynchronization extends SharkTransactionSynchronizationAdapter {

	/** The transaction's context property (suffixed with the process id) of the activity changed last. */
	public static final String LAST_CHANGED_ACTIVITY = "lastChangedActivity_";

	private final String processId;

	public ProcessIndexesSynchronization(String processId) {
		this.processId = processId;
	}

	@Override
	public void beforeCommit(ExtendedSharkTransaction transaction) {
		try {
			Object activityId = transaction.getContextProperty(LAST_CHANGED_ACTIVITY + processId);
			WfActivity activity = activityId == null ? null
					: SharkUtils.getExecutionAdministration().getActivity(transaction, processId, (String) activityId);
			CoreTools.SaveVariableValuesToDB(transaction, null, SharkFunctions.getWfProcess(transaction, processId),
					activity != null && activity.state(transaction).startsWith("open") ? activity.process_context(transaction) : null);
		} catch (Exception e) {
			throw new ServiceException("Could not write the indexes of process " + processId, e);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProcessIndexesSynchronization
				&& processId.equals(((ProcessIndexesSynchronization) other).processId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(processId);
	}
}
