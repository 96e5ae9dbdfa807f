package com.valdador.pwfl.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system pool: records, per thread, the connections that it waits for and holds until they
 * are closed, for the thread state snapshots.
 */
public class PlusWorkflowHikariDataSource extends HikariDataSource {

	private final Map<Long, HikariConnectionThreadState> threadStates = new ConcurrentHashMap<>();

	public PlusWorkflowHikariDataSource(HikariConfig config) {
		super(config);
	}

	@Override
	public Connection getConnection() throws SQLException {
		long threadId = Thread.currentThread().getId();
		HikariConnectionThreadState state = threadStates.computeIfAbsent(threadId, id -> new HikariConnectionThreadState());
		state.onAwaitingConnection();
		Connection connection;
		try {
			connection = super.getConnection();
		} catch (SQLException | RuntimeException e) {
			state.onObtainedConnectionException();
			forgetIfEmpty(threadId, state);
			throw e;
		}
		Connection tracked = track(connection, threadId, state);
		state.onObtainedConnection(tracked);
		return tracked;
	}

	/** The connection, whose close is recorded in the state of the thread that took it. */
	private Connection track(Connection connection, long threadId, HikariConnectionThreadState state) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "equals":
							return proxy == args[0];
						case "hashCode":
							return System.identityHashCode(proxy);
						case "close":
							state.onAwaitingClosingConnection((Connection) proxy);
							break;
						default:
							break;
					}
					try {
						return method.invoke(connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					} finally {
						if (method.getName().equals("close")) {
							state.onClosedConnection((Connection) proxy);
							forgetIfEmpty(threadId, state);
						}
					}
				});
	}

	private void forgetIfEmpty(long threadId, HikariConnectionThreadState state) {
		if (state.isEmpty()) {
			threadStates.remove(threadId, state);
		}
	}

	/** A copy of the states of the threads that wait for or hold a connection, by thread id. */
	public Map<Long, HikariConnectionThreadState> getThreadStatesSnapshot() {
		Map<Long, HikariConnectionThreadState> snapshot = new HashMap<>();
		threadStates.forEach((threadId, state) -> snapshot.put(threadId, state.snapshot()));
		return snapshot;
	}
}
