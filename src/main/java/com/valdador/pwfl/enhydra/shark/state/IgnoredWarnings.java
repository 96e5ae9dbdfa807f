package com.valdador.pwfl.enhydra.shark.state;

import com.valdador.pwfl.config.database.DatabaseConfig;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Which kinds of concurrency warnings the thread states keep quiet about.
 */
@Getter
@AllArgsConstructor
public class IgnoredWarnings {

	private final boolean ignoredHikariConnectionWarnings;
	private final boolean ignoredProcessLockWarnings;
	private final boolean ignoredSharkTransactionWarnings;

	/** A kind of warning that the settings do not turn on is ignored. */
	public IgnoredWarnings(DatabaseConfig.ThreadsMonitoring.Warnings warnings) {
		this(!Boolean.TRUE.equals(warnings.redundantHikariConnections()),
				!Boolean.TRUE.equals(warnings.dangerousProcessLocks()),
				!Boolean.TRUE.equals(warnings.redundantSharkTransactions()));
	}
}
