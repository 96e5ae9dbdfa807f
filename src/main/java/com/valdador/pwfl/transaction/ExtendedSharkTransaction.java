package com.valdador.pwfl.transaction;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;

import java.util.List;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBTransaction;

import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;

/**
 * A workflow engine transaction that also carries the data objects written at its commit and the
 * synchronizations called around its commit and rollback.
 */
public interface ExtendedSharkTransaction extends SharkInternalTransaction, WfActivityTransaction {

	/** The database transaction under this one. */
	DBTransaction getDODSTransaction();

	void setReadOnly(boolean readOnly);

	/** Adds a synchronization once; an equal one already added is kept. */
	void addTransactionSynchronization(SharkTransactionSynchronization synchronization);

	/** Adds a data object that the commit inserts. */
	void addEntity(CoreDO entity);

	/** Takes back a data object added before, so the commit does not write it. */
	void deleteEntity(CoreDO entity);

	/** The data objects of the given class that this transaction holds, in the order they came. */
	<T> List<T> getEntities(Class<T> type);

	/** Keeps a value under the name for the rest of this transaction. */
	void addContextProperty(String name, Object value);

	/** The value added under the name; null where none was. */
	Object getContextProperty(String name);
}
