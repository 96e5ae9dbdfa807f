package com.valdador.pwfl.administration.scheduledtask.file;

/**
 * Keeps the files that a run of a scheduled task gives as its result, with the run's history.
 */
public interface ScheduledTaskFileSaver {

    void saveResultFile(String fileName, OutputStreamConsumer outputStreamHandler);
}
