package org.enhydra.shark;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;

/** Stand-in for the workflow engine: the assignment of an activity to a user; accepted while the activity runs. */
public class WfAssignmentImpl implements WfAssignmentInternal {

    private final WfActivityWrapper activity;
    private WfResourceImpl resource;

    WfAssignmentImpl(WfActivityWrapper activity, WfResourceImpl resource) {
        this.activity = activity;
        this.resource = resource;
    }

    String username() {
        return resource.getUsername();
    }

    @Override
    public WfActivity activity(SharkTransaction t) {
        return activity;
    }

    @Override
    public WfResource assignee(SharkTransaction t) {
        return resource;
    }

    @Override
    public boolean get_accepted_status() {
        return activity.state().equals("open.running");
    }

    @Override
    public boolean get_accepted_status(SharkTransaction t) {
        return get_accepted_status();
    }

    /** Accepting runs the activity, its user becoming its performer; giving it back makes it wait again. */
    @Override
    public void set_accepted_status(SharkTransaction t, boolean accepted) throws BaseException, TransitionNotAllowed {
        activity.setResourceId(accepted ? username() : null);
        activity.change_state(t, accepted ? "open.running" : "open.not_running.not_started");
    }

    @Override
    public void set_assignee(SharkTransaction t, WfResource newResource) {
        resource = (WfResourceImpl) newResource;
        activity.touch();
    }

    @Override
    public void delete(SharkTransaction t) {
        activity.assignments().remove(this);
        activity.touch();
    }

    /** Walks a list of assignments. */
    static class Iterator implements WfAssignmentIterator {

        private final List<WfAssignmentImpl> assignments;
        private int next;

        Iterator(List<WfAssignmentImpl> assignments) {
            this.assignments = assignments;
        }

        @Override
        public int how_many(SharkTransaction t) {
            return assignments.size();
        }

        @Override
        public WfAssignment get_next_object(SharkTransaction t) throws BaseException {
            if (next >= assignments.size()) {
                throw new BaseException("No more assignments");
            }
            return assignments.get(next++);
        }
    }
}
