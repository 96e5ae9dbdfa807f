package com.valdador.pwfl.cache;

/**
 * A file kept by a PlusWorkflowTempFileCache: the value that finds it again, its name and size.
 */
public interface TempFileValue {

    String getValue();

    String getFileName();

    long length();
}
