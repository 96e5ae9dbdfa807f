package com.valdador.pwfl.administration.scheduledtask.context;

/**
 * Tells a running task whether its run has been cancelled: a cancel interrupts the run's thread.
 */
public class CancelationHandler {

    private final Thread thread;

    public CancelationHandler(Thread thread) {
        this.thread = thread;
    }

    public boolean isCanceled() {
        return thread.isInterrupted();
    }
}
