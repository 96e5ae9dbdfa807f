/*
 * Reads per-thread resource state and runs code with some warning categories ignored.
 * withIgnoredWarnings() returns a step on which the of...() methods add categories and execute()
 * then runs the code with that set in effect.
 */
package com.valdador.pwfl.enhydra.shark.state;

import com.valdador.pwfl.config.database.DatabaseConfig;

import java.util.Map;
import java.util.function.Supplier;

public interface ThreadStateManager {

    IgnoredWarnings getIgnoredWarnings();

    IgnoredWarningsStep withIgnoredWarnings();

    Map<Long, ThreadState> getThreadStateMapSnapshot();

    void enableThreadStateLogging(DatabaseConfig.ThreadsMonitoring threadsMonitoring);

    interface IgnoredWarningsStep {
        IgnoredWarningsStep ofHikariConnections();

        IgnoredWarningsStep ofProcessLocks();

        IgnoredWarningsStep ofSharkTransactions();

        void execute(Runnable runnable);

        <T> T execute(Supplier<? extends T> supplier);
    }

}
