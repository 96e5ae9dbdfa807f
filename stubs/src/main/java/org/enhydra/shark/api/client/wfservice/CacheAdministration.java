package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: drops what the engine keeps cached. */
public interface CacheAdministration {

    void clearProcessCache() throws BaseException;

    void clearResourceCache() throws BaseException;
}
