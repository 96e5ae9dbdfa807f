/*
 * Tracks one connection through a single thread: obtaining the connection, then releasing it.
 * Construction records the current stack trace in an Exception that is never thrown and starts the
 * obtaining AwaitState. markAcquired stores the connection and finishes that wait, and
 * markAwaitingRelease starts a new release wait. The abnormal flags are combined with OR, so once
 * set they stay true. snapshot copies both await states but shares the Exception and the
 * connection reference.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.enhydra.shark.state.AwaitState;

import java.sql.Connection;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HikariConnectionState {

	private final Exception stacktraceContainer;
	private Connection connection;
	private final AwaitState awaitingObtainingState;
	private AwaitState awaitingReleaseState = null;

	private boolean acquiredAbnormally = false;
	private boolean awaitingReleaseAbnormally = false;

	public HikariConnectionState() {
		stacktraceContainer = new Exception();
		this.awaitingObtainingState = new AwaitState();
	}

	public HikariConnectionState snapshot() {
		return new HikariConnectionState(
				this.stacktraceContainer,
				this.connection,
				this.awaitingObtainingState.snapshot(),
				this.awaitingReleaseState != null ? this.awaitingReleaseState.snapshot() : null,
				this.acquiredAbnormally,
				this.awaitingReleaseAbnormally);
	}

	void markAcquired(Connection connection, boolean abnormal) {
		this.connection = connection;
		this.awaitingObtainingState.finish();
		this.acquiredAbnormally |= abnormal;
	}

	void markAwaitingRelease(boolean abnormal) {
		this.awaitingReleaseState = new AwaitState();
		this.awaitingReleaseAbnormally |= abnormal;
	}

	public Optional<AwaitState> getAwaitingReleaseState() {
		return Optional.ofNullable(this.awaitingReleaseState);
	}

	/**
	 * Objects.equals means a state that has no connection yet also matches a null argument.
	 */
	public boolean isAssociatedWith(Connection connection) {
		return Objects.equals(this.connection, connection);
	}

	public Optional<String> getConnectionId() {
		return Optional.ofNullable(this.connection).map(Object::toString);
	}
}
