package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: walks a list of assignments. */
public interface WfAssignmentIterator {

    int how_many(SharkTransaction t) throws BaseException;

    WfAssignment get_next_object(SharkTransaction t) throws BaseException;
}
