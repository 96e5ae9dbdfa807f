package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

/** Stand-in for the workflow engine: a process instance as the engine's plug-ins see it. */
public interface WfProcessInternal extends WfProcess {

    String package_id(SharkTransaction t) throws BaseException;

    String manager_version(SharkTransaction t) throws BaseException;

    String process_definition_id(SharkTransaction t) throws BaseException;

    void checkDeadlines(SharkTransaction t) throws BaseException;
}
