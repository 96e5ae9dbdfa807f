/*
 * Keeps a list of connection states for one thread, updated by package-private callbacks in the
 * order awaiting, obtained or failed, awaiting closing, then closed. Every callback is
 * synchronized on this object. snapshot builds a copy of the list and its states, so other threads
 * can read the copy while this thread keeps changing the original. When a callback finds no
 * matching entry it logs a warning. For the obtained and awaiting-closing steps it also adds an
 * entry flagged as abnormal, so later steps can still find the connection.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.enhydra.shark.state.ThreadStateManagerImpl;
import com.valdador.pwfl.util.ThreadUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the hikari connections used by a single thread.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class HikariConnectionThreadState {
	private static final Logger log = LoggerFactory.getLogger("Concurrent");

	private Date creationDate;
	private List<HikariConnectionState> activeHikariConnections;

	public HikariConnectionThreadState() {
		this.creationDate = new Date();
		// Entries are appended in request order and are removed when the connection closes or
		// acquisition fails.
		this.activeHikariConnections = new ArrayList<>(2);
	}

	/**
	 * The copy shares the creation Date instance and holds a separate snapshot of each connection
	 * state.
	 */
	public synchronized HikariConnectionThreadState snapshot() {
		var activeConnectionsSnapshot = activeHikariConnections.stream()
				.map(HikariConnectionState::snapshot)
				.collect(Collectors.toCollection(ArrayList::new));

		return new HikariConnectionThreadState(this.creationDate, activeConnectionsSnapshot);
	}

	synchronized void onAwaitingConnection() {
		activeHikariConnections.add(new HikariConnectionState());

		// For example, a thread that already holds one connection and asks for a second reaches
		// size 2, and the warning lists both entries.
		if (activeHikariConnections.size() > 1) {
			logRedundantConnectionRequest();
		}
	}

	private void logRedundantConnectionRequest() {
		var isPermitted =
				ThreadStateManagerImpl.get()
						.getIgnoredWarnings()
						.isIgnoredHikariConnectionWarnings();

		// The warnings are skipped when the thread-state manager's ignored-warnings setting allows
		// multiple hikari connections.
		if (isPermitted) {
			return;
		}

		log.warn("Thread {} attempts to use more than one hikari connection at once",
				Thread.currentThread().getName());
		log.warn("This may lead to faster hikari pool drain");

		//The last one on the list is newest
		for (var activeHikariConnection : activeHikariConnections) {
			// An entry still waiting to obtain its connection has none, so "null" is printed.
			String connectionId = activeHikariConnection.getConnectionId().orElse("null");
			String stacktraceText = ThreadUtils.getStacktraceText(
					activeHikariConnection.getStacktraceContainer());
			var awaiting =
					!activeHikariConnection.getAwaitingObtainingState().isFinished();
			if (awaiting) {
				log.warn("Connection (awaiting): {}\n{}", connectionId, stacktraceText);
			} else {
				log.warn("Connection: {}\n{}", connectionId, stacktraceText);
			}
		}
	}

	synchronized void onObtainedConnection(Connection connection) {
		// The oldest request that is still pending in list order receives the connection.
		var foundConnectionState =
				activeHikariConnections.stream()
						.filter(state -> !state.getAwaitingObtainingState().isFinished())
						.findFirst();

		if (!foundConnectionState.isPresent()) {
			log.warn(
					"Tried to mark acquired connection [{}] while there was no recorded awaiting " +
							"for it in this thread. Mark acquiring anyway.",
					connection.toString());

			var hikariConnectionState = new HikariConnectionState();
			// There was no pending entry to finish, so a new entry is created already acquired and
			// flagged abnormal.
			hikariConnectionState.markAcquired(connection, true);
			activeHikariConnections.add(hikariConnectionState);
			return;
		}

		foundConnectionState.get().markAcquired(connection, false);
	}

	synchronized void onObtainedConnectionException() {
		// A failed acquisition removes the oldest pending request, the same entry
		// onObtainedConnection would have completed.
		var foundAwaitingConnection =
				activeHikariConnections.stream()
						.filter(hikariConnectionState ->
								!hikariConnectionState.getAwaitingObtainingState().isFinished()
						)
						.findFirst();

		if (!foundAwaitingConnection.isPresent()) {
			log.warn(
					"Tried to mark fail of acquiring connection while there was no recorded " +
							"awaiting for it in this thread. Continue anyway.");

			return;
		}

		activeHikariConnections.remove(foundAwaitingConnection.get());
	}

	synchronized void onAwaitingClosingConnection(Connection connection) {
		var foundConnectionState =
				activeHikariConnections.stream()
						.filter(state -> state.isAssociatedWith(connection))
						.findFirst();

		if (!foundConnectionState.isPresent()) {
			log.warn(
					"Tried to mark awaiting to release connection [{}] " +
							"while there was no recorded acquiring of it in this thread. Mark awaiting release anyway.",
					connection.toString());

			var hikariConnectionState = new HikariConnectionState();
			// The entry is marked acquired first so that isAssociatedWith can match this
			// connection when it is closed.
			hikariConnectionState.markAcquired(connection, true);
			hikariConnectionState.markAwaitingRelease(true);
			activeHikariConnections.add(hikariConnectionState);
			return;
		}

		foundConnectionState.get().markAwaitingRelease(false);
	}

	synchronized void onClosedConnection(Connection connection) {
		// removeIf drops every entry associated with the connection, so duplicates created by the
		// fallback paths are cleared together.
		var isRemoved =
				activeHikariConnections.removeIf(activeConnectionState ->
						activeConnectionState.isAssociatedWith(connection)
				);

		if (!isRemoved) {
			log.warn("Tried to mark release of connection [{}] while there was no recorded awaiting " +
							"for it in this thread.",
					connection.toString());
		}
	}

	public boolean isEmpty() {
		return activeHikariConnections.isEmpty();
	}
}
