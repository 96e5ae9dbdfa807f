package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: makes the engine's assignments and resources. */
public interface ObjectFactory {

    WfAssignmentInternal createAssignment(SharkTransaction t, WfActivityInternal activity, WfResourceInternal resource)
            throws BaseException;

    WfResourceInternal createResource(SharkTransaction t, String username) throws BaseException;
}
