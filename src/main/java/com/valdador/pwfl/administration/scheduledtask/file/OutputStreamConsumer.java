package com.valdador.pwfl.administration.scheduledtask.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a scheduled task's result file.
 */
@FunctionalInterface
public interface OutputStreamConsumer {

    void writeToStream(OutputStream outputStream) throws IOException;
}
