/*
 * Runs periodic upkeep for the distributed lock master shared across nodes: it retries deferred
 * unlocks, extends the deadlines of this node's locks and lock awaits, and deletes abandoned rows.
 * It then builds a wait-for graph from every lock and await row and from the lock master's
 * snapshot of local transactions, and looks for cycles that start at this node's waiting
 * transactions. In each cycle found, one local transaction is picked and only flagged as
 * deadlocked through its shared TransactionState. Each of the three private steps catches and logs
 * its own exceptions, so a failure in one does not stop the steps after it.
 */
package com.talrarex.enhydra.shark.distributed;

import com.talrarex.enhydra.shark.ProcessDeadlockLogger;
import com.talrarex.enhydra.shark.ReadOnlyAwareLockMaster;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.processlocking.data.ProcessLock;
import org.enhydra.shark.processlocking.data.ProcessLockAwait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedLockMasterTimerTask extends TimerTask {

    private static final Logger log = LoggerFactory.getLogger(DistributedLockMasterTimerTask.class);

    public static final long DELAY_TO_START_MS = 0L;

    /**
     * Thirty seconds. If the task is scheduled with this period, a deadline set at time t runs to
     * t + 60 s while the next refresh comes at t + 30 s, so a single missed run does not yet let
     * it lapse.
     */
    public static final long PERIOD_BETWEEN_INVOCATIONS_MS = Duration.ofSeconds(30L).toMillis();

    /**
     * How far past the current time each refresh moves a deadline, in this case one minute.
     */
    public static final Duration POSTPONE_LOCK_DEADLINE_DURATION = Duration.of(1L, ChronoUnit.MINUTES);

    private final String nodeId;

    private final DistributedLockMaster wrappedLockMaster;

    private final DistributedLockMasterDao lockMasterDao;

    /**
     * Looks up the engine's lock master. It must be a ReadOnlyAwareLockMaster whose wrapped lock
     * master is a DistributedLockMaster, and the DAO and node id are taken from that object. Any
     * other shape throws IllegalStateException naming the actual class, so the task cannot be
     * built for a non-distributed setup.
     */
    public DistributedLockMasterTimerTask() {
        final LockMaster lockMaster = SharkEngineManager.getInstance().getLockMaster();
        if (lockMaster instanceof ReadOnlyAwareLockMaster readOnlyAwareLockMaster) {
            final LockMaster wrappedLockMaster = readOnlyAwareLockMaster.getWrapped();
            if (wrappedLockMaster instanceof DistributedLockMaster distributedLockMaster) {
                this.wrappedLockMaster = distributedLockMaster;
                this.lockMasterDao = distributedLockMaster.getLockMasterDao();
                this.nodeId = distributedLockMaster.getNodeId();
            } else {
                throw new IllegalStateException(String.format("Wrapped lock master is not an instance of DistributedLockMaster: %s", wrappedLockMaster.getClass().getName()));
            }
        } else {
            throw new IllegalStateException(String.format("Lock master is not an instance of ReadOnlyAwareLockMaster: %s", lockMaster.getClass().getName()));
        }
    }

    /**
     * Takes the collaborators directly instead of going through the engine singleton. No null
     * checks are made here.
     */
    public DistributedLockMasterTimerTask(String nodeId, DistributedLockMaster wrappedLockMaster, DistributedLockMasterDao lockMasterDao) {
        this.nodeId = nodeId;
        this.wrappedLockMaster = wrappedLockMaster;
        this.lockMasterDao = lockMasterDao;
    }

    /**
     * Deadlines are pushed before the abandoned-row deletion, so this node's rows carry fresh
     * deadlines when that deletion runs. Deadlock detection comes last, so it reads the lock and
     * await tables after cleanup.
     */
    @Override
    public void run() {
        wrappedLockMaster.tryToUnlockDeferredLocksSafely();
        wrappedLockMaster.tryToUnlockDeferredLockAwaitsSafely();
        postponeCurrentNodeProcessLocksDeadlines();
        cleanUpExpiredProcessLocks();
        breakDeadlocksInCurrentNodeIfPresent();
    }

    private void postponeCurrentNodeProcessLocksDeadlines() {
        try {
            // The window passed is now = t as the current deadline and t + 60 s as the next one.
            // How the DAO picks the rows it updates from these two values is up to the DAO.
            final Date currentDeadline = new Date();
            final Date nextDeadLine = Date.from(currentDeadline.toInstant().plus(POSTPONE_LOCK_DEADLINE_DURATION));
            lockMasterDao.postponeProcessLocksDeadlines(nodeId, currentDeadline, nextDeadLine);
        } catch (Exception e) {
            log.warn("Failed to upgrade current valid process locks deadline", e);
        }
        // This is a separate try with its own fresh timestamp, so a failure while refreshing locks
        // still lets await deadlines be refreshed.
        try {
            final Date currentDeadline = new Date();
            final Date nextDeadLine = Date.from(currentDeadline.toInstant().plus(POSTPONE_LOCK_DEADLINE_DURATION));
            lockMasterDao.postponeProcessLockAwaitsDeadlines(nodeId, currentDeadline, nextDeadLine);
        } catch (Exception e) {
            log.warn("Failed to upgrade current valid process lock awaits deadline", e);
        }
    }

    private void cleanUpExpiredProcessLocks() {
        try {
            // A positive count is logged as a warning, and zero stays silent. Awaits are cleaned
            // in their own try so a failure on locks does not skip them.
            final int removedAbandonedProcessLocks = lockMasterDao.deleteAbandonedProcessLocks();
            if (removedAbandonedProcessLocks > 0) {
                log.warn("Removed {} expired process locks (most likely due to server node crash)", removedAbandonedProcessLocks);
            }
        } catch (Exception e) {
            log.warn("Failed to perform clean up of expired process locks", e);
        }
        try {
            final int removedAbandonedProcessLockAwaits = lockMasterDao.deleteAbandonedProcessLockAwaits();
            if (removedAbandonedProcessLockAwaits > 0) {
                log.warn("Removed {} expired process lock awaits (most likely due to server node crash)", removedAbandonedProcessLockAwaits);
            }
        } catch (Exception e) {
            log.warn("Failed to perform clean up of expired process lock awaits", e);
        }
    }

    private void breakDeadlocksInCurrentNodeIfPresent() {
        try {
            // locks maps each locked process id to its holder, and awaitingLocks maps each waiting
            // transaction to the process id it wants. Collectors.toMap throws on a duplicate key
            // or a null value. That exception lands in the catch below, which ends this pass
            // without checking any cycle.
            final List<ProcessLock> processLocks = lockMasterDao.getAllProcessLocks();
            final List<ProcessLockAwait> processLockAwaits = lockMasterDao.getAllProcessLockAwaits();
            final Map<LockingTransaction, TransactionState> currentTransactions = wrappedLockMaster.getCurrentTransactionsSnapshot();
            final Map<String, LockingTransaction> locks = processLocks.stream().collect(Collectors.toMap(ProcessLock::getProcessId, LockingTransaction::new));
            final Map<LockingTransaction, String> awaitingLocks = processLockAwaits.stream().collect(Collectors.toMap(LockingTransaction::new, ProcessLockAwait::getProcessId));
            // Only awaits recorded for this node start a walk, so each node handles only the
            // cycles that pass through its own waiting transactions.
            final List<ProcessLockAwait> currentNodeProcessLockAwaits = processLockAwaits.stream()
                    .filter(processLock -> nodeId.equals(processLock.getNodeId()))
                    .toList();
            for (ProcessLockAwait currentNodeProcessLockAwait : currentNodeProcessLockAwaits) {
                breakDeadlockCycleOfLocalLockAwaitOfShortestTransactionIfPresent(currentNodeProcessLockAwait, locks, awaitingLocks, currentTransactions);
            }
        } catch (Exception e) {
            log.warn("Failed to perform breaking deadlocks (if there were any)", e);
        }
    }

    /**
     * Follows the wait-for chain: requested process → its holder → the process that holder awaits,
     * and so on. The walk stops if a process has no holder or a holder awaits nothing. It also
     * stops on a repeated holder, which is a cycle that misses the requester, or on reaching the
     * requester itself. Example: T1 awaits P2, P2 is held by T2, T2 awaits P1, P1 is held by T1.
     * Then walkedTransactions becomes [T2, T1] and the cycle closes at T1.
     */
    private void breakDeadlockCycleOfLocalLockAwaitOfShortestTransactionIfPresent(ProcessLockAwait currentNodeProcessLockAwait,
                                                                                  Map<String, LockingTransaction> locks,
                                                                                  Map<LockingTransaction, String> awaitingLocks,
                                                                                  Map<LockingTransaction, TransactionState> currentTransactions) {
        final LockingTransaction requestingTransaction = new LockingTransaction(currentNodeProcessLockAwait);
        final String processId = currentNodeProcessLockAwait.getProcessId();
        final List<LockingTransaction> walkedTransactions = new ArrayList<>();
        // A null process id yields an empty Optional, so the loop body never runs.
        for (Optional<String> requestedProcessIdOpt = Optional.ofNullable(processId); requestedProcessIdOpt.isPresent(); ) {
            final String requestedProcessId = requestedProcessIdOpt.get();
            final Optional<LockingTransaction> lockingTransactionOpt = Optional.ofNullable(locks.get(requestedProcessId));
            if (lockingTransactionOpt.isEmpty()) {
                // Means requested process isn't locked by any transaction
                // So we are sure we aren't making a deadlock
                // (Deadlock cycle cannot be closed)
                break;
            }
            final LockingTransaction lockingTransaction = lockingTransactionOpt.get();
            // Without this check, a cycle that does not pass through the requester would be walked
            // forever.
            if (walkedTransactions.contains(lockingTransaction)) {
                // Reached a cycle that does not include requesting transaction
                break;
            }
            walkedTransactions.add(lockingTransaction);
            if (lockingTransaction.equals(requestingTransaction)) {
                // If we reach requesting transaction itself, it means we made deadlock cycle
                final TransactionState requestingTransactionState = currentTransactions.get(requestingTransaction);
                final LocalDateTime requestingTransactionStartTimestamp = requestingTransactionState.getStartTimestamp();
                log.warn("Found deadlock cycle starting from: {}", requestingTransaction);
                log.warn("Deadlock cycle: {}", walkedTransactions);
                log.warn("Checking if it is shortest transaction happening in current node");
                // Now let's check if it is the shortest transaction in current node
                final boolean existsShorterTransaction = walkedTransactions.stream()
                        // Let's leave only local transactions
                        .filter(currentTransactions::containsKey)
                        // Comparison to itself does not make sense
                        .filter(walkedTransaction -> !walkedTransaction.equals(requestingTransaction))
                        // If existsShorterTransaction then break
                        .anyMatch(walkedTransaction -> {
                            final TransactionState walkedTransactionState = currentTransactions.get(walkedTransaction);
                            final LocalDateTime walkedTransactionStartTimestamp = walkedTransactionState.getStartTimestamp();
                            // If timestamp is after than requesting transaction,
                            // then walked transaction has started later,
                            // so is a shorter transaction
                            return walkedTransactionStartTimestamp.isAfter(requestingTransactionStartTimestamp);
                        });
                if (existsShorterTransaction) {
                    log.warn("{} is not the shortest one in deadlock cycle, skipping it", requestingTransaction);
                } else {
                    // When no local member started later, ties on the start timestamp are broken
                    // by the smallest transactionId. The requester is itself local and in
                    // walkedTransactions, so it always takes part in this comparison.
                    final LockingTransaction chosenTargetTransaction = walkedTransactions.stream()
                            // Let's leave only local transactions
                            .filter(currentTransactions::containsKey)
                            // Let's leave only transactions with the same timestamp
                            // (they can be with the same timestamp, but different transaction id)
                            .filter(walkedTransaction -> {
                                final TransactionState walkedTransactionState = currentTransactions.get(walkedTransaction);
                                final LocalDateTime walkedTransactionStartTimestamp = walkedTransactionState.getStartTimestamp();
                                return walkedTransactionStartTimestamp.equals(requestingTransactionStartTimestamp);
                            })
                            // Let's take transaction with minimal id
                            .min(Comparator.comparing(LockingTransaction::transactionId))
                            .orElse(requestingTransaction);
                    // Let's check if requesting transaction was chosen
                    if (chosenTargetTransaction.equals(requestingTransaction)) {
                        // Requesting transaction was chosen, let's break the deadlock cycle
                        log.warn("{} is the shortest one in deadlock cycle, breaking deadlock cycle by marking transaction as deadlocked", requestingTransaction);
                        // Only the flag is set here. Whatever acts on it reads it through
                        // TransactionState.isDeadlocked.
                        requestingTransactionState.markDeadlocked();
                        final LockAttempt lockAttempt = new LockAttempt(currentNodeProcessLockAwait);
                        ProcessDeadlockLogger.logDistributedProcessDeadlock(lockAttempt, locks, awaitingLocks, currentTransactions, walkedTransactions);
                    } else {
                        log.warn("{} is the shortest one in deadlock cycle, but not the only one, skipping it in favor of {}", requestingTransaction, chosenTargetTransaction);
                    }
                }
                // Once the requester is reached, the walk ends whether or not it was chosen.
                return;
            } else {
                // Continues with the process the current holder awaits. If there is no such await
                // the Optional is empty, the loop ends, and no cycle exists.
                requestedProcessIdOpt = Optional.ofNullable(awaitingLocks.get(lockingTransaction));
            }
        }
    }

}
