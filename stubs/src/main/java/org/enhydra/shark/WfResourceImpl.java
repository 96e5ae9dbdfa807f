package org.enhydra.shark;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;

/** Stand-in for the workflow engine: a user as a resource; made once per user and kept by the engine. */
public class WfResourceImpl implements WfResourceInternal {

    private final String username;

    protected WfResourceImpl(SharkTransaction st, String resourceKey) throws BaseException {
        this.username = resourceKey;
        SharkEngineManager.getInstance().resources.put(resourceKey, this);
    }

    String getUsername() {
        return username;
    }

    @Override
    public String resource_key(SharkTransaction t) {
        return username;
    }

    @Override
    public boolean is_member_of_work_items(SharkTransaction t, WfAssignment assignment) {
        return ((WfAssignmentImpl) assignment).username().equals(username);
    }

    @Override
    public WfAssignmentInternal getAssignment(SharkTransaction t, String processId, String activityId)
            throws BaseException {
        return SharkUtilities.getAssignment(t, processId, activityId, username);
    }
}
