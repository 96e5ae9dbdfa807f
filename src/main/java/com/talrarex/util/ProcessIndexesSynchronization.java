package com.talrarex.util;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronizationAdapter;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Objects;

/**
 * Writes the process's variables into its definition's index table before the engine transaction
 * commits; one per process and transaction.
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
			CoreTools.SaveVariableValuesToDB(transaction, null, SharkFunctions.getWfProcess(transaction, processId), null);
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
