/*
 * Gathers, for one engine transaction, the data objects to insert, the synchronizations and the
 * named values, and writes the objects at commit. A database connection is taken only when a
 * commit has something to write; it is reset at rollback and at release. release takes effect only
 * once and always runs the callback given at construction. After release, commit and rollback
 * throw.
 */
package com.valdador.pwfl.transaction;

import com.talrarex.enhydra.shark.transaction.ChangeUserTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.DBTransaction;

import org.enhydra.dods.DODS;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.instancepersistence.data.ProcessDO;

/**
 * The engine transaction that {@link AbstractDodsTransactionFactory} makes: the data objects added
 * to it are inserted at commit, on a connection of the engine's database that it takes when it
 * first writes, and its synchronizations are called around the commit and the rollback.
 */
class ExtendedSharkTransactionImpl implements ChangeUserTransaction {

	private final DodsTransaction dodsTransaction = new DodsTransaction();
	private final List<CoreDO> entities = new ArrayList<>();
	private final Set<SharkTransactionSynchronization> synchronizations = new LinkedHashSet<>();
	private final Map<String, Object> contextProperties = new HashMap<>();
	/**
	 * Run by the first release only, even when freeing the connection fails.
	 */
	private final Runnable onRelease;
	/**
	 * When true, commit writes nothing but still calls the synchronizations and clears the data
	 * objects.
	 */
	private boolean readOnly;
	private boolean released;

	ExtendedSharkTransactionImpl(Runnable onRelease) {
		this.onRelease = onRelease;
	}

	/** The database transaction: the connection it writes on, taken when it first writes. */
	private static class DodsTransaction implements DBTransaction {

		/**
		 * Null until a commit writes. rollback and release read this field rather than calling
		 * connection(), so they never take a connection of their own.
		 */
		private DBConnection connection;

		DBConnection connection() throws SQLException {
			if (connection == null) {
				connection = DODS.getDatabaseManager().allocateConnection();
			}
			return connection;
		}
	}

	@Override
	public DBTransaction getDODSTransaction() {
		return dodsTransaction;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public void addTransactionSynchronization(SharkTransactionSynchronization synchronization) {
		synchronizations.add(synchronization);
	}

	@Override
	public void addContextProperty(String name, Object value) {
		contextProperties.put(name, value);
	}

	@Override
	public Object getContextProperty(String name) {
		return contextProperties.get(name);
	}

	@Override
	public void addEntity(CoreDO entity) {
		entities.add(entity);
	}

	@Override
	public void deleteEntity(CoreDO entity) {
		// Removes only the first equal object.
		entities.remove(entity);
	}

	/**
	 * The added data objects of the type and, for the engine's process and activity objects, those
	 * of its running processes.
	 */
	@Override
	public <T> List<T> getEntities(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (CoreDO entity : entities) {
			if (type.isInstance(entity)) {
				found.add(type.cast(entity));
			}
		}
		// Also true for any supertype of these two classes, so getEntities(Object.class) returns
		// every running process and each of its activities as well.
		if (type.isAssignableFrom(ProcessDO.class) || type.isAssignableFrom(ActivityDO.class)) {
			try {
				for (Object process : SharkEngineManager.getInstance().getInstancePersistenceManager().getAllRunningProcesses(this)) {
					if (type.isInstance(process)) {
						found.add(type.cast(process));
					}
					// Each running process is cast to WfProcess to walk its activities, whether or
					// not the process itself matched the type.
					WfActivityIterator activities = ((WfProcess) process).get_iterator_step(this);
					// Reads exactly as many objects as how_many reports.
					for (int i = activities.how_many(this); i > 0; i--) {
						Object activity = activities.get_next_object(this);
						if (type.isInstance(activity)) {
							found.add(type.cast(activity));
						}
					}
				}
			} catch (Exception e) {
				// Engine failures come out unchecked, since getEntities declares no checked
				// exception.
				throw new IllegalStateException("Could not read the engine's processes", e);
			}
		}
		return found;
	}

	private void checkOpen() throws TransactionException {
		if (released) {
			throw new TransactionException("The transaction was released");
		}
	}

	@Override
	public void commit() throws TransactionException {
		checkOpen();
		// Iterates a copy, so a synchronization may add another one during beforeCommit. The added
		// one then gets afterCommit but not beforeCommit.
		for (SharkTransactionSynchronization synchronization : new ArrayList<>(synchronizations)) {
			synchronization.beforeCommit(this);
		}
		try {
			// With nothing to write, or when read-only, no connection is taken and the commit only
			// clears the objects and notifies.
			if (!readOnly && !entities.isEmpty()) {
				DBConnection connection = dodsTransaction.connection();
				for (CoreDO entity : entities) {
					try (PreparedStatement statement = entity.getInsertStatement(connection)) {
						// A null statement means there is nothing to insert for that object.
						if (statement != null) {
							statement.executeUpdate();
						}
					}
				}
				connection.commit();
			}
			// Cleared only after every write and the commit succeed; on a failure the objects
			// stay.
			entities.clear();
		} catch (SQLException e) {
			// On a write failure the synchronizations get afterCommitError instead of afterCommit,
			// and the exception is still thrown.
			for (SharkTransactionSynchronization synchronization : synchronizations) {
				synchronization.afterCommitError(e);
			}
			throw new TransactionException("Could not write the transaction's data objects", e);
		}
		for (SharkTransactionSynchronization synchronization : synchronizations) {
			synchronization.afterCommit();
		}
	}

	@Override
	public void rollback() throws TransactionException {
		checkOpen();
		for (SharkTransactionSynchronization synchronization : synchronizations) {
			synchronization.beforeRollback();
		}
		// The added objects are dropped whether or not a connection was ever taken.
		entities.clear();
		try {
			if (dodsTransaction.connection != null) {
				dodsTransaction.connection.reset();
			}
		} catch (SQLException e) {
			// If the reset fails, afterRollback is never called.
			throw new TransactionException("Could not roll back the database transaction", e);
		}
		for (SharkTransactionSynchronization synchronization : synchronizations) {
			synchronization.afterRollback();
		}
	}

	@Override
	public void release() throws TransactionException {
		if (released) {
			return;
		}
		// Set first, so later commits and rollbacks fail checkOpen even if freeing the connection
		// throws.
		released = true;
		try {
			if (dodsTransaction.connection != null) {
				try {
					dodsTransaction.connection.reset();
				} finally {
					// The connection is given back even when its reset fails.
					dodsTransaction.connection.release();
				}
			}
		} catch (SQLException e) {
			throw new TransactionException("Could not release the database connection", e);
		} finally {
			// Runs whatever happens to the connection, so the factory's callback gets its permit
			// back.
			onRelease.run();
		}
	}
}
