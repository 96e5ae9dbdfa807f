/*
 * Tracks a local transaction's owner thread, its start time and a deadlocked flag. The start time
 * is set at construction, and deadlock detection compares start times to find the latest-started
 * transaction.
 */
package com.talrarex.enhydra.shark.distributed;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionState {

    private final Thread thread;

    private final LocalDateTime startTimestamp;

    /**
     * Atomic, so the flag set by the timer thread is visible to the owner thread.
     */
    private final AtomicBoolean deadlocked;

    public TransactionState(Thread thread) {
        this.thread = thread;
        this.startTimestamp = LocalDateTime.now();
        this.deadlocked = new AtomicBoolean(false);
    }

    public void markDeadlocked() {
        this.deadlocked.set(true);
    }

    public boolean isDeadlocked() {
        return this.deadlocked.get();
    }

    public Thread getThread() {
        return thread;
    }

    public LocalDateTime getStartTimestamp() {
        return startTimestamp;
    }

}
