package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfResource;

/** Stand-in for the workflow engine: a resource as the engine's plug-ins see it. */
public interface WfResourceInternal extends WfResource {

    WfAssignmentInternal getAssignment(SharkTransaction t, String processId, String activityId) throws BaseException;
}
