/*
 * Hands out Shark workflow engine client objects and translates activity states into Shark state
 * strings. Connections and execution administrations are each built inside a Shark transaction
 * from TransactionWrapper, together with the current user transaction. The shared defaults are
 * built lazily for the "admin" user and cached in static fields.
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

/**
 * Utilities for creating wfe connection and execution administration
 * On first usage the default objects are created and stored for later usage.
 */
public class SharkUtils {

	private static SharkConnection defaultSharkConnection;
	private static ExecutionAdministration defaultExecutionAdministration;

	/**
	 * First call creates default connection and returns it.
	 * Every follow call returns same object.
	 */
    public static synchronized SharkConnection getSharkConnection(){
		// Both getters are static synchronized and so share the class lock, which means concurrent
		// first calls create one default, not two.
		if(null == defaultSharkConnection) {
			defaultSharkConnection = createSharkConnection("admin");
		}
		return defaultSharkConnection;
	}

	/**
	 * Creates new shark connection for requested user.
	 */
	public static SharkConnection createSharkConnection(String userName){
		 // The engine object is built inside doInSharkTransaction and receives that transaction
		 // plus the current user transaction; every call builds a new object.
		 return (SharkConnection) TransactionWrapper.get().doInSharkTransaction(
				 (TransactionWrapper.SharkCallable) transaction -> new SharkConnectionImpl(
				 transaction, SharkTransactionUtils.currentUserTransaction(), userName));
	}

	public static synchronized ExecutionAdministration getExecutionAdministration(){
		if(null == defaultExecutionAdministration) {
			defaultExecutionAdministration = createExecutionAdministration("admin");
		}
		return defaultExecutionAdministration;
	}

	public static ExecutionAdministration createExecutionAdministration(String userName){
		return (ExecutionAdministration) TransactionWrapper.get().doInSharkTransaction(
				(TransactionWrapper.SharkCallable) transaction -> new ExecutionAdmin(
				transaction, SharkTransactionUtils.currentUserTransaction(), userName));
	}

	public static String getSharkIdColumn() {
		// Falls back to "oid" when the engine properties do not set the column name.
		return Shark.getInstance().getProperties()
				.getProperty("DatabaseManager.ObjectIdColumnName", "oid");
	}
	
	public static String getSharkState(ActivityState state) {
		// Each branch maps one enum constant, e.g. RUNNING to "open.running"; any other value,
		// null included, reaches the exception.
		if(state == ActivityState.NOT_STARTED) {
			return "open.not_running.not_started";
		}else if(state == ActivityState.ABORTED) {
			return "closed.aborted";
		}else if(state == ActivityState.COMPLETED) {
			return "closed.completed";
		}else if(state == ActivityState.RUNNING) {
			return "open.running";
		}else if(state == ActivityState.SUSPENDED) {
			return "open.not_running.suspended";
		}else if(state == ActivityState.TERMINATED) {
			return "closed.terminated";
		}
		throw new IllegalArgumentException("Nie obsługiwany stan: " + state);
		
	}

}
