/*
 * Gathers, for one thread, the Shark transactions, Shark user transactions, process locks and
 * Hikari connections it holds or is waiting for. Each entry carries an AwaitState: an entry whose
 * await has finished counts as allocated, and one still unfinished counts as awaited. The
 * package-private setters let the manager in this package fill the lists while merging snapshots,
 * and other callers only read them through the counts and checks.
 */
package com.valdador.pwfl.enhydra.shark.state;

import com.talrarex.enhydra.shark.ProcessLockState;
import com.valdador.pwfl.database.HikariConnectionState;
import com.valdador.pwfl.transaction.SharkTransactionState;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter(AccessLevel.PACKAGE)
public class ThreadState {

    private static final Logger log = LoggerFactory.getLogger(ThreadState.class);

    /**
     * Lists start empty rather than null, so a thread that appears in only some sources still
     * reports zero and false for the others.
     */
    private List<SharkTransactionState> activeSharkTransactions = new ArrayList<>(0);
    private List<SharkTransactionState> activeSharkUserTransactions = new ArrayList<>(0);
    private List<ProcessLockState> activeProcessLocks = new ArrayList<>(0);
    private List<HikariConnectionState> activeHikariConnections = new ArrayList<>(0);

    /**
     * Counts only entries whose creation wait has finished; for example two entries, one finished
     * and one pending, give 1.
     */
    public long getAllocatedSharkTransactionsCount() {
        return activeSharkTransactions.stream()
                .filter(state -> state.getAwaitingCreateState().isFinished())
                .count();
    }

    /**
     * True when at least one entry is still waiting to be created; an empty list gives false.
     */
    public boolean isAwaitingSharkTransaction() {
        return activeSharkTransactions.stream()
                .anyMatch(state -> !state.getAwaitingCreateState().isFinished());
    }

    public long getAllocatedSharkUserTransactionsCount() {
        return activeSharkUserTransactions.stream()
                .filter(state -> state.getAwaitingCreateState().isFinished())
                .count();
    }

    public boolean isAwaitingSharkUserTransaction() {
        return activeSharkUserTransactions.stream()
                .anyMatch(state -> !state.getAwaitingCreateState().isFinished());
    }

    public long getAllocatedProcessLocksCount() {
        return activeProcessLocks.stream()
                .filter(state -> state.getAwaitingLockState().isFinished())
                .count();
    }

    public boolean isAwaitingProcessLock() {
        return activeProcessLocks.stream()
                .anyMatch(state -> !state.getAwaitingLockState().isFinished());
    }

    public long getAllocatedHikariConnectionsCount() {
        return activeHikariConnections.stream()
                .filter(state -> state.getAwaitingObtainingState().isFinished())
                .count();
    }

    public boolean isAwaitingHikariConnection() {
        return activeHikariConnections.stream()
                .anyMatch(state -> !state.getAwaitingObtainingState().isFinished());
    }

    /**
     * True only when all four lists are empty, allocated and awaited entries alike.
     */
    public boolean isEmpty() {
        return activeSharkTransactions.isEmpty()
                && activeSharkUserTransactions.isEmpty()
                && activeProcessLocks.isEmpty()
                && activeHikariConnections.isEmpty();
    }

    /**
     * Flags any category with more than one entry, counting both allocated and awaited ones; one
     * transaction plus one lock is not flagged, but two connections are.
     */
    public boolean hasDangerousState() {
        return activeSharkTransactions.size() > 1
                || activeSharkUserTransactions.size() > 1
                || activeProcessLocks.size() > 1
                || activeHikariConnections.size() > 1;
    }
}
