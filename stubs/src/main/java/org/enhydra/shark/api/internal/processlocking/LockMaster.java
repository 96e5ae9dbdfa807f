package org.enhydra.shark.api.internal.processlocking;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the workflow engine: locks a process for the transaction that changes it. */
public interface LockMaster {

    boolean lock(SharkTransaction t, String processId, Long timeout) throws RootException;

    void unlock(SharkTransaction t, String processId) throws RootException;

    void unlock(SharkTransaction t) throws RootException;

    List getLocks(SharkTransaction t) throws RootException;
}
