package com.valdador.pwfl.cache;

import java.io.InputStream;

/**
 * A file of a PlusWorkflowTempFileCache, opened for reading.
 */
public interface TempFileStream {

    InputStream getOpenedInputStream();

    String getFileName();

    long getLength();
}
