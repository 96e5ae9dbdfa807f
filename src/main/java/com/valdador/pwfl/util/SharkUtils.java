/*
 * Gives access to the Shark workflow engine. It caches one connection and one execution
 * administration for the "admin" user, each created lazily on first use. The create methods build
 * fresh objects for any user inside a Shark transaction taken from TransactionWrapper. It also
 * reads database column names from the engine properties and maps ActivityState values to Shark
 * state strings.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.transaction.support.SharkTransactionUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.ActivityState;

import org.enhydra.shark.ExecutionAdmin;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkConnectionImpl;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

@SuppressWarnings("deprecation")
public class SharkUtils {

	private static SharkConnection defaultSharkConnection;
	private static ExecutionAdministration defaultExecutionAdministration;

	/**
	 * Synchronized on the class, so concurrent first calls create only one cached connection. This
	 * getter shares that lock with getExecutionAdministration.
	 */
	public static synchronized SharkConnection getSharkConnection() {
		if (defaultSharkConnection == null) {
			defaultSharkConnection = createSharkConnection("admin");
		}
		return defaultSharkConnection;
	}

	public static SharkConnection createSharkConnection(String userName) {
		// The new connection is bound to the current Shark transaction and the current user
		// transaction.
		return TransactionWrapper.get().doInSharkTransaction(
				transaction -> new SharkConnectionImpl(transaction, SharkTransactionUtils.currentUserTransaction(), userName));
	}

	public static synchronized ExecutionAdministration getExecutionAdministration() {
		if (defaultExecutionAdministration == null) {
			defaultExecutionAdministration = createExecutionAdministration("admin");
		}
		return defaultExecutionAdministration;
	}

	public static ExecutionAdministration createExecutionAdministration(String userName) {
		return TransactionWrapper.get().doInSharkTransaction(
				transaction -> new ExecutionAdmin(transaction, SharkTransactionUtils.currentUserTransaction(), userName));
	}

	public static String getSharkIdColumn() {
		// Falls back to "oid" when the engine properties do not set this column name.
		return Shark.getInstance().getProperties().getProperty("DatabaseManager.ObjectIdColumnName", "oid");
	}

    public static String getSharkObjectValueColumn() {
        // Falls back to "version" when the engine properties do not set this column name.
        return Shark.getInstance().getProperties().getProperty("DatabaseManager.VersionColumnName", "version");
    }
	
	public static String getSharkState(ActivityState state) {
		if (state == ActivityState.NOT_STARTED) {
			return "open.not_running.not_started";
		}
		if (state == ActivityState.ABORTED) {
			return "closed.aborted";
		}
		if (state == ActivityState.COMPLETED) {
			return "closed.completed";
		}
		if (state == ActivityState.RUNNING) {
			return "open.running";
		}
		if (state == ActivityState.SUSPENDED) {
			return "open.not_running.suspended";
		}
		if (state == ActivityState.TERMINATED) {
			return "closed.terminated";
		}
		// Any other state, including null, is rejected with IllegalArgumentException.
		throw new IllegalArgumentException("Nie obs\u0142ugiwany stan: " + state);
	}
	
}
