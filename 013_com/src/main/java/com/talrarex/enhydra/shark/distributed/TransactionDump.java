/*
 * Holds a printable picture of a transaction in a deadlock cycle. For a local transaction it holds
 * its thread's stack and identity, and for a transaction with no local thread it holds an external
 * placeholder.
 */
package com.talrarex.enhydra.shark.distributed;

public class TransactionDump {

    private final LockingTransaction lockingTransaction;
    private final String stackTrace;

    private final String threadDescription;

    public TransactionDump(LockingTransaction lockingTransaction, TransactionState transactionState) {
        this.lockingTransaction = lockingTransaction;
        final Thread thread = transactionState.getThread();
        final StringBuilder stackTraceBuilder = new StringBuilder();
        // The stack is captured once, when the dump is built. Each frame is written as "\tat
        // <frame>\n", in the layout of a Java stack trace.
        for (StackTraceElement stackTraceElement : thread.getStackTrace()) {
            stackTraceBuilder.append("\tat ").append(stackTraceElement.toString()).append('\n');
        }
        this.stackTrace = stackTraceBuilder.toString();
        this.threadDescription = String.format("Thread id: %s, thread name: %s -> %s", thread.getId(), thread.getName(), lockingTransaction);
    }

    /**
     * Used when no local thread is known; both texts mark the transaction as external.
     */
    public TransactionDump(LockingTransaction lockingTransaction) {
        this.lockingTransaction = lockingTransaction;
        this.stackTrace = "\t<external>\n";
        this.threadDescription = String.format("<external> -> %s", lockingTransaction);
    }

    public LockingTransaction getLockingTransaction() {
        return lockingTransaction;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getThreadDescription() {
        return threadDescription;
    }

}
