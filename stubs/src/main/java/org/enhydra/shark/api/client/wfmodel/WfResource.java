package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: a resource (a user) that activities are assigned to. */
public interface WfResource {

    String resource_key(SharkTransaction t) throws BaseException;

    boolean is_member_of_work_items(SharkTransaction t, WfAssignment assignment) throws BaseException;
}
