package org.enhydra.shark.api.internal.assignment;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Stand-in for the workflow engine: chooses the users that a new activity is assigned to. */
public interface AssignmentManager {

    void configure(CallbackUtilities cus) throws RootException;

    List getAssignments(SharkTransaction t, String packageId, String processId, String activityId, String performer)
            throws RootException;

    List getAssignments(SharkTransaction t, String engineName, String processId, String activityId, List userIds,
            List responsibleIds, String processRequesterId, PerformerData xpdlParticipant,
            List xpdlResponsibleParticipants) throws RootException;
}
