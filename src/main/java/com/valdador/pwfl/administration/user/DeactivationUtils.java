/*
 * Exposes activity-type lookup for a participant and a role-to-activity-type map as a static call,
 * returning whatever Deactivation.getActivityTypes returns.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;

import java.util.List;
import java.util.Map;

public class DeactivationUtils {

    public static List<ActivityType> getActivityTypes(WfParticipant wfParticipant, Map<String, List<ActivityType>> roleActivityMap) {
        return Deactivation.getActivityTypes(wfParticipant, roleActivityMap);
    }

}
