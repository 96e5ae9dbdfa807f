package com.talrarex.database.workflow.activities;

import com.talrarex.database.hibernate.query.NamedParametersQuery;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.type.BooleanType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.Type;

/**
 * The statuses of the activities (pm_activity_status): each new status of an activity is stored
 * as its newest (status_is_newest), as the process views read them.
 */
public class ActivityStatusManagerExtended
{
    /**
     * The newest status of the process's activity, or null where it has none.
     */
    public static ActivityStatus getActivityCurrentStatus(String processId, String activityId)
    {
        Map<String, Type> scalars = new LinkedHashMap<>();
        scalars.put("status_type", IntegerType.INSTANCE);
        scalars.put("check_form_accept", BooleanType.INSTANCE);
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("processId", processId);
        parameters.put("activityId", activityId);
        Object[] row = (Object[]) new NamedParametersQuery("SELECT status_type, check_form_accept FROM pm_activity_status"
                + " WHERE process_id = :processId AND activity_id = :activityId AND status_is_newest = true", scalars,
                parameters, null).uniqueResult();
        return row == null ? null : new ActivityStatus((Integer) row[0], (Boolean) row[1]);
    }
}
