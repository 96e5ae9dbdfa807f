package com.talrarex.database.variableSet;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Reads the stored values of variable sets.
 */
public class VariableSetManager {

	/**
	 * The stored value of the variable for the activity and process of the key, or null where none is stored.
	 */
	public static VariableSetTable getVariableSetValue(VariableSetPrimaryKey key) {
		return TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateCallable<VariableSetTable>) session -> session.get(VariableSetTable.class, key));
	}
}
