package com.valdador.pwfl.cache.guava;

import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;

import java.io.File;

/**
 * A temporary file cache in a folder of this node's temp directory, named by the cache's key.
 */
class LocalTempFileCacheAdapter implements PlusWorkflowTempFileCache {

    private final File directory;

    LocalTempFileCacheAdapter(String key) {
        this.directory = new File(System.getProperty("java.io.tmpdir"), key);
    }
}
