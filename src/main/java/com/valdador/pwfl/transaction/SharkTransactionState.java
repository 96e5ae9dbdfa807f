/*
 * Records the lifecycle of one Shark transaction in a thread: the caller's stack and a create-wait
 * state captured when it was requested, the transaction it became, and when its release began.
 * Flags mark steps recorded out of order. markAcquired and then markAwaitingRelease are driven by
 * package code, and snapshot gives a copy for inspection.
 */
package com.valdador.pwfl.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.valdador.pwfl.enhydra.shark.state.AwaitState;

import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The private all-args constructor exists for snapshot.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SharkTransactionState {

    /**
     * Created at construction only to capture the requesting caller's stack; it is never thrown.
     */
    @Getter
    private final Exception stacktraceContainer;
    private ExtendedSharkTransaction sharkTransaction;
    @Getter
    private final AwaitState awaitingCreateState;
    private AwaitState awaitingReleaseState;
    @Getter
    private boolean acquiredAbnormally;
    @Getter
    private boolean awaitingReleaseAbnormally;

    public SharkTransactionState() {
        sharkTransaction = null;
        stacktraceContainer = new Exception();
        awaitingCreateState = new AwaitState();
        awaitingReleaseState = null;
        acquiredAbnormally = false;
        awaitingReleaseAbnormally = false;
    }

    /**
     * The await states are copied through their own snapshot, while the exception and the
     * transaction reference are shared with the copy.
     */
    public SharkTransactionState snapshot() {
        return new SharkTransactionState(stacktraceContainer,
                                         sharkTransaction,
                                         awaitingCreateState.snapshot(),
                                         (awaitingReleaseState != null ? awaitingReleaseState.snapshot() : null),
                                         acquiredAbnormally,
                                         awaitingReleaseAbnormally);
    }

    void markAcquired(ExtendedSharkTransaction sharkTransaction, boolean abnormal) {
        this.sharkTransaction = sharkTransaction;
        awaitingCreateState.finish();
        // The |= makes the flag sticky: once any call reports abnormal, a later normal call does
        // not clear it.
        acquiredAbnormally |= abnormal;
    }

    void markAwaitingRelease(boolean abnormal) {
        awaitingReleaseState = new AwaitState();
        awaitingReleaseAbnormally |= abnormal;
    }

    public Optional<AwaitState> getAwaitingReleaseState() {
        return Optional.ofNullable(awaitingReleaseState);
    }

    boolean isAssociatedWith(ExtendedSharkTransaction sharkTransaction) {
        return Objects.equals(this.sharkTransaction, sharkTransaction);
    }

    public Optional<Integer> getTransactionId() {
        if (sharkTransaction == null) {
            return Optional.empty();
        }
        DBTransaction dbTransaction = sharkTransaction.getDODSTransaction();
        // -1 means a transaction without a DBTransaction, while empty means no transaction has
        // been acquired yet.
        if (dbTransaction == null) { return Optional.of(-1); }
        return Optional.of(dbTransaction.hashCode());
    }
}
