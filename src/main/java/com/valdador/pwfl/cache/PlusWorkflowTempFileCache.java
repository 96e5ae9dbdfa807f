package com.valdador.pwfl.cache;

/**
 * A cache that keeps content in temporary files; TempFileValue and TempFileStream are its files.
 */
public interface PlusWorkflowTempFileCache {
}
