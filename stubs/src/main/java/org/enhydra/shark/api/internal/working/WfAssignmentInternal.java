package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;

/** Stand-in for the workflow engine: an assignment as the engine's plug-ins see it. */
public interface WfAssignmentInternal extends WfAssignment {

    void delete(SharkTransaction t) throws BaseException;
}
