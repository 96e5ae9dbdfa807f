/*
 * Tracks, for one thread, the Shark transactions being created, held and released, and warns when
 * more than one is active at once. The expected event order is onAwaitAcquiringSharkTransaction,
 * then onAcquiredSharkTransaction or onAcquiringSharkTransactionException, then
 * onAwaitReleasingSharkTransaction, then onReleasedSharkTransaction. When an event arrives without
 * its predecessor, the method logs a warning and records the entry as abnormal instead of failing.
 * The event methods, isEmpty and snapshot synchronize on this object, so snapshot copies the list
 * while no event method is changing it.
 */
package com.valdador.pwfl.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.valdador.pwfl.enhydra.shark.state.ThreadStateManagerImpl;
import com.valdador.pwfl.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SharkTransactionThreadState {

    private static final Logger log = LoggerFactory.getLogger("Concurrent");

    @Getter
    private Date creationDate = new Date();
    /**
     * Kept in arrival order. Entries stay until the transaction is released or acquiring it fails.
     */
    @Getter
    private List<SharkTransactionState> activeSharkTransactions = new ArrayList<>(2);

    public synchronized SharkTransactionThreadState snapshot() {
        List<SharkTransactionState> activeSharkTransactionsSnapshot = activeSharkTransactions.stream()
                .map(SharkTransactionState::snapshot)
                .collect(Collectors.toCollection(ArrayList::new));
        return new SharkTransactionThreadState(creationDate, activeSharkTransactionsSnapshot);
    }

    synchronized void onAwaitAcquiringSharkTransaction() {
        activeSharkTransactions.add(new SharkTransactionState());
        // Warns only once the new entry makes two or more, for example a second request while the
        // first transaction is still held.
        if (activeSharkTransactions.size() <= 1) { return; }
        logUnsafeRedundantSharkTransaction();
    }

    private void logUnsafeRedundantSharkTransaction() {
        // The warning is skipped when the ignored-warnings setting from ThreadStateManagerImpl
        // permits several Shark transactions.
        boolean isPermitted = ThreadStateManagerImpl.get().getIgnoredWarnings().isIgnoredSharkTransactionWarnings();
        if (isPermitted) { return; }

        log.warn("Thread {} attempts to use more than one shark (or user) transaction at once", Thread.currentThread().getName());
        log.warn("This may lead to older data access and faster shark transaction pool drain");

        for (SharkTransactionState activeSharkTransaction : activeSharkTransactions) {
            String transactionId = activeSharkTransaction.getTransactionId().map(String::valueOf).orElse("null");
            String stacktraceText = ThreadUtils.getStacktraceText(activeSharkTransaction.getStacktraceContainer());
            boolean awaiting = !activeSharkTransaction.getAwaitingCreateState().isFinished();
            if (awaiting) {
                log.warn("Shark transaction (awaiting): {}\n{}", transactionId, stacktraceText);
            } else {
                log.warn("Shark transaction: {}\n{}", transactionId, stacktraceText);
            }
        }
    }

    synchronized void onAcquiredSharkTransaction(ExtendedSharkTransaction sharkTransaction) {
        // Picks the oldest entry whose creation wait has not finished, so with several pending
        // requests the first one gets the transaction.
        Optional<SharkTransactionState> foundAwaitingTransaction = activeSharkTransactions.stream()
                .filter(state -> !state.getAwaitingCreateState().isFinished())
                .findFirst();
        if (!foundAwaitingTransaction.isPresent()) {
            log.warn("Tried to mark acquired shark transaction [{}] while there was no recorded awaiting for it in this thread. Mark acquiring anyway.",
                    getTransactionId(sharkTransaction));
            SharkTransactionState sharkTransactionState = new SharkTransactionState();
            // Marked abnormal so inspection can tell that this entry had no matching await event.
            sharkTransactionState.markAcquired(sharkTransaction, true);
            activeSharkTransactions.add(sharkTransactionState);
            return;
        }
        foundAwaitingTransaction.get().markAcquired(sharkTransaction, false);
    }

    synchronized void onAwaitReleasingSharkTransaction(ExtendedSharkTransaction sharkTransaction) {
        Optional<SharkTransactionState> foundTransaction = activeSharkTransactions.stream()
                .filter(state -> state.isAssociatedWith(sharkTransaction))
                .findFirst();
        if (!foundTransaction.isPresent()) {
            log.warn("Tried to mark awaiting to release shark transaction [{}] while there was no recorded acquiring of it in this thread. Mark awaiting release anyway.",
                    getTransactionId(sharkTransaction));
            SharkTransactionState sharkTransactionState = new SharkTransactionState();
            // Both flags are set, because this entry is missing both the await and the acquire
            // events.
            sharkTransactionState.markAcquired(sharkTransaction, true);
            sharkTransactionState.markAwaitingRelease(true);
            activeSharkTransactions.add(sharkTransactionState);
            return;
        }
        foundTransaction.get().markAwaitingRelease(false);
    }

    synchronized void onReleasedSharkTransaction(ExtendedSharkTransaction sharkTransaction) {
        // removeIf drops every entry associated with the transaction, matched by equals, not only
        // the first one.
        boolean isRemoved = activeSharkTransactions.removeIf(state -> state.isAssociatedWith(sharkTransaction));
        if (!isRemoved) {
            log.warn("Tried to mark release of shark transaction [{}] while there was no recorded awaiting for it in this thread.",
                    getTransactionId(sharkTransaction));
        }
    }

    synchronized void onAcquiringSharkTransactionException() {
        Optional<SharkTransactionState> foundAwaitingTransaction = activeSharkTransactions.stream()
                .filter(sharkTransactionState -> !sharkTransactionState.getAwaitingCreateState().isFinished())
                .findFirst();
        if (!foundAwaitingTransaction.isPresent()) {
            log.warn("Tried to mark fail of acquiring shark transaction while there was no recorded awaiting for it in this thread. Continue anyway.");
            return;
        }
        // Removes the oldest pending request, the same choice onAcquiredSharkTransaction makes.
        activeSharkTransactions.remove(foundAwaitingTransaction.get());
    }

    /**
     * Unlike SharkTransactionState.getTransactionId, this expects a non-null transaction.
     */
    private int getTransactionId(ExtendedSharkTransaction sharkTransaction) {
        DBTransaction dbTransaction = sharkTransaction.getDODSTransaction();
        if (dbTransaction == null) { return -1; }
        return dbTransaction.hashCode();
    }

    synchronized boolean isEmpty() {
        return activeSharkTransactions.isEmpty();
    }
}
