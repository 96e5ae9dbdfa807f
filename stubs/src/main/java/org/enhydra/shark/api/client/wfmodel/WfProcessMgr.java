package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: the manager of a process definition, named package#version#process. */
public interface WfProcessMgr {

    String name() throws BaseException;

    String name(SharkTransaction t) throws BaseException;
}
