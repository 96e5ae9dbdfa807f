package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: the assignment of an activity to a resource (a user). */
public interface WfAssignment {

    WfActivity activity(SharkTransaction t) throws BaseException;

    WfResource assignee(SharkTransaction t) throws BaseException;

    boolean get_accepted_status() throws BaseException;

    boolean get_accepted_status(SharkTransaction t) throws BaseException;

    void set_accepted_status(SharkTransaction t, boolean accepted) throws BaseException, TransitionNotAllowed;

    void set_assignee(SharkTransaction t, WfResource resource) throws BaseException;
}
