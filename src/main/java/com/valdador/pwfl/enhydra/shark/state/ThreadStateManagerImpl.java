/*
 * A Spring component that is also reached statically through get(), with the constructor recording
 * the single instance. It builds per-thread views by taking snapshots from the Shark lock master,
 * transaction factory, user transaction factory and, when present, the Hikari data source, then
 * merging them by thread id into ThreadState objects. It keeps a default IgnoredWarnings built
 * from the warnings config and lets callers override it for a scope through a ContextHolder.
 * enableThreadStateLogging swaps in the configured warnings and switches on logging in the Shark
 * components.
 */
package com.valdador.pwfl.enhydra.shark.state;

import com.talrarex.enhydra.shark.PlusWorkflowLockMaster;
import com.talrarex.enhydra.shark.ProcessLockThreadState;
import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.enhydra.shark.usertransaction.DODSExtendedUserTransactionFactory;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.core.context.Context;
import com.valdador.pwfl.core.context.ContextHolder;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.HikariConnectionThreadState;
import com.valdador.pwfl.database.PlusWorkflowHikariDataSource;
import com.valdador.pwfl.transaction.SharkTransactionThreadState;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ThreadStateManagerImpl implements ThreadStateManager {

    private static final Logger log = LoggerFactory.getLogger("Concurrent");
    /**
     * Set only by the constructor; get() returns null until the bean has been created.
     */
    private static ThreadStateManagerImpl INSTANCE;
    public static final String IGNORED_WARNINGS_CONTEXT_NAME = "thread-state-ignored-warnings-context";

    /**
     * Default warning settings, used until enableThreadStateLogging supplies the configured ones.
     */
    private DatabaseConfig.ThreadsMonitoring.Warnings warningsConfig =
            DatabaseConfig.ThreadsMonitoring.Warnings.getDefaultWarningsProperties();
    /**
     * Built from warningsConfig, so it must be rebuilt whenever warningsConfig is replaced, as
     * enableThreadStateLogging does.
     */
    private IgnoredWarnings defaultIgnoredWarnings = new IgnoredWarnings(warningsConfig);

    private final ContextHolder<IgnoredWarnings> ignoredWarningsHolder =
            new ContextHolder<>(IGNORED_WARNINGS_CONTEXT_NAME);

    private ThreadStateManagerImpl() {
        // A second construction fails this assertion, keeping INSTANCE bound to the first object.
        Assert.isNull(INSTANCE, "[Assertion failed] - the object argument must be null");
        INSTANCE = this;
    }

    public static ThreadStateManager get() {
        return INSTANCE;
    }

    @Override
    public IgnoredWarnings getIgnoredWarnings() {
        // A value made current by execute() takes precedence; outside any such scope the default
        // built from config applies.
        if (ignoredWarningsHolder.isActive()) {
            return ignoredWarningsHolder.current();
        }
        return defaultIgnoredWarnings;
    }

    @Override
    public IgnoredWarningsStep withIgnoredWarnings() {
        // The new step starts from whichever set is in effect, so a nested call adds categories to
        // the outer ones instead of resetting them.
        if (ignoredWarningsHolder.isActive()) {
            return new IgnoredWarningsStepImpl(ignoredWarningsHolder.current());
        }
        return new IgnoredWarningsStepImpl(defaultIgnoredWarnings);
    }

    @Override
    public Map<Long, ThreadState> getThreadStateMapSnapshot() {
        // 60 is only the initial capacity; the map grows as needed.
        Map<Long, ThreadState> threadStateMapSnapshot = new HashMap<>(60);

        // LockStates
        Map<Long, ProcessLockThreadState> lockStatesSnapshot = getPlusWorkflowLockMaster().getThreadStatesSnapshot();

        // SharkTransactionStates
        Map<Long, SharkTransactionThreadState> txStatesSnapshot =
                getDODSExtendedTransactionFactory().getThreadStatesSnapshot();
        Map<Long, SharkTransactionThreadState> userTxStatesSnapshot =
                getDODSExtendedUserTransactionFactory().getThreadStatesSnapshot();

        // HikariConnectionStates
        Map<Long, HikariConnectionThreadState> connectionStatesSnapshot =
                getPlusWorkflowHikariDataSource()
                        .map(PlusWorkflowHikariDataSource::getThreadStatesSnapshot)
                        .orElseGet(() -> {
                            log.info("DataSource is not instance of PlusWorkflowHikariDataSource " +
                                    "(probably legacy configuration)");
                            log.info("Skipping hikari connection thread states snapshot");
                            return new HashMap<>(0);
                        });

        // Merge
        lockStatesSnapshot.forEach((id, lockThreadState) -> {
            ThreadState threadState = threadStateMapSnapshot.computeIfAbsent(id, key -> new ThreadState());
            threadState.setActiveProcessLocks(lockThreadState.getActiveProcessLocks());
        });
        txStatesSnapshot.forEach((id, sharkTransactionThreadState) -> {
            ThreadState threadState = threadStateMapSnapshot.computeIfAbsent(id, key -> new ThreadState());
            threadState.setActiveSharkTransactions(sharkTransactionThreadState.getActiveSharkTransactions());
        });
        userTxStatesSnapshot.forEach((id, sharkUserTransactionThreadState) -> {
            ThreadState threadState = threadStateMapSnapshot.computeIfAbsent(id, key -> new ThreadState());
            // User transaction states share the transaction state type, so their list is read
            // through getActiveSharkTransactions as well.
            threadState.setActiveSharkUserTransactions(sharkUserTransactionThreadState.getActiveSharkTransactions());
        });
        connectionStatesSnapshot.forEach((id, hikariConnectionThreadState) -> {
            ThreadState threadState = threadStateMapSnapshot.computeIfAbsent(id, key -> new ThreadState());
            threadState.setActiveHikariConnections(hikariConnectionThreadState.getActiveHikariConnections());
        });

        return threadStateMapSnapshot;
    }

    @Override
    public void enableThreadStateLogging(DatabaseConfig.ThreadsMonitoring threadsMonitoring) {
        this.warningsConfig = threadsMonitoring.getWarnings();
        // Rebuilding the default here makes getIgnoredWarnings reflect the new config outside any
        // execute() scope.
        this.defaultIgnoredWarnings = new IgnoredWarnings(warningsConfig);
        // Enabled in order lock master, transaction factory, user transaction factory; if a later
        // step throws, the earlier ones stay enabled.
        try {
            getPlusWorkflowLockMaster()
                    .enableLockStackLogging();
            getDODSExtendedTransactionFactory().enableTransactionLogging();
            getDODSExtendedUserTransactionFactory().enableTransactionLogging();
        } catch (IllegalStateException e) {
            // The cause keeps the message naming which component had the wrong type.
            throw new IllegalStateException("Error occurred while enabling thread state logging.", e);
        }
    }

    private DODSExtendedTransactionFactory getDODSExtendedTransactionFactory() {
        // The engine's factory is looked up on every call rather than cached.
        TransactionFactory transactionFactory = SharkEngineManager.getInstance().getTransactionFactory();
        if (transactionFactory instanceof DODSExtendedTransactionFactory) {
            return (DODSExtendedTransactionFactory) transactionFactory;
        }
        throw new IllegalStateException("TransactionFactory is not an instance of DODSExtendedTransactionFactory.");
    }

    private DODSExtendedUserTransactionFactory getDODSExtendedUserTransactionFactory() {
        UserTransactionFactory transactionFactory = SharkEngineManager.getInstance().getUserTransactionFactory();
        if (transactionFactory instanceof DODSExtendedUserTransactionFactory) {
            return (DODSExtendedUserTransactionFactory) transactionFactory;
        }
        throw new IllegalStateException(
                "UserTransactionFactory is not an instance of DODSExtendedUserTransactionFactory.");
    }

    private PlusWorkflowLockMaster getPlusWorkflowLockMaster() {
        LockMaster lockMaster = SharkEngineManager.getInstance().getLockMaster();
        if (lockMaster instanceof PlusWorkflowLockMaster) {
            return (PlusWorkflowLockMaster) lockMaster;
        }
        throw new IllegalStateException("LockMaster is not an instance of PlusWorkflowLockMaster.");
    }

    private Optional<PlusWorkflowHikariDataSource> getPlusWorkflowHikariDataSource() {
        // Returns empty instead of throwing, because connection snapshots are optional for the
        // caller.
        DataSource dataSource = DataSourceFactory.getDataSource();
        if (dataSource instanceof PlusWorkflowHikariDataSource) {
            return Optional.of((PlusWorkflowHikariDataSource) dataSource);
        }
        return Optional.empty();
    }

    /**
     * An inner class, so execute() can reach the enclosing ignoredWarningsHolder; name()
     * identifies it as the same context the holder uses.
     */
    private class IgnoredWarningsStepImpl implements IgnoredWarningsStep, Context {

        private boolean ignoredHikariConnectionWarnings;

        private boolean ignoredProcessLockWarnings;

        private boolean ignoredSharkTransactionWarnings;

        /**
         * Copies the current flags, and the of...() methods only ever set flags to true, so a step
         * can widen the ignored set but never narrow it.
         */
        public IgnoredWarningsStepImpl(IgnoredWarnings ignoredWarnings) {
            this.ignoredHikariConnectionWarnings = ignoredWarnings.isIgnoredHikariConnectionWarnings();
            this.ignoredProcessLockWarnings = ignoredWarnings.isIgnoredProcessLockWarnings();
            this.ignoredSharkTransactionWarnings = ignoredWarnings.isIgnoredSharkTransactionWarnings();
        }

        @Override
        public IgnoredWarningsStep ofHikariConnections() {
            this.ignoredHikariConnectionWarnings = true;
            return this;
        }

        @Override
        public IgnoredWarningsStep ofProcessLocks() {
            this.ignoredProcessLockWarnings = true;
            return this;
        }

        @Override
        public IgnoredWarningsStep ofSharkTransactions() {
            this.ignoredSharkTransactionWarnings = true;
            return this;
        }

        @Override
        public void execute(Runnable runnable) {
            // Makes the built set current in ignoredWarningsHolder while the runnable is called.
            ignoredWarningsHolder.activate(createIgnoreWarnings(), context -> runnable.run());
        }

        @Override
        public <T> T execute(Supplier<? extends T> supplier) {
            // Same as the Runnable form, but passes back the supplier's result.
            return ignoredWarningsHolder.activateReturning(createIgnoreWarnings(), context -> supplier.get());
        }

        /**
         * A fresh object on each execute(), so changing the step later does not alter a set
         * already made current.
         */
        private IgnoredWarnings createIgnoreWarnings() {
            return new IgnoredWarnings(
                    this.ignoredHikariConnectionWarnings,
                    this.ignoredProcessLockWarnings,
                    this.ignoredSharkTransactionWarnings
            );
        }


        @Override
        public String name() {
            return IGNORED_WARNINGS_CONTEXT_NAME;
        }
    }
}
