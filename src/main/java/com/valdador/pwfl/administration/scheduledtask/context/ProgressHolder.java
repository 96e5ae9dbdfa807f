package com.valdador.pwfl.administration.scheduledtask.context;

/**
 * How far a running task has come, from 0 to 1, as the task reports it.
 */
public class ProgressHolder {

    private volatile Double progress;

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public Double getProgress() {
        return progress;
    }
}
