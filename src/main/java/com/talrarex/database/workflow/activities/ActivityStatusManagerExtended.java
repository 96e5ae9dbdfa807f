package com.talrarex.database.workflow.activities;

import com.talrarex.database.hibernate.query.NamedParametersQuery;

import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.BooleanType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;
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

    /** The newest statuses of the activities that the user performs, with their activity's and process's names. */
    private static final String STATUSES_OF_USER = " FROM pm_activity_status s JOIN activities a ON a.id = s.activity_id"
            + " JOIN processes p ON p.id = s.process_id WHERE s.status_is_newest = true AND a.resourceid = :userName";

    /** The properties that the list may be sorted by: the columns' names in the query. */
    private static final List<String> SORTABLE = Arrays.asList("createDate", "activityName", "processName", "statusType");

    /**
     * A page of the newest statuses of the user's activities, sorted by the property (the creation
     * time of the activity where it is none of the list's columns).
     */
    public static List<ActivityStatusExtended> getAllActivitiesCurrentStatusWithNames(String userName, int firstResult,
            int pageSize, String sortProperty, boolean orderAscending)
    {
        return getActivitiesCurrentStatusWithNames(userName, null, firstResult, pageSize, sortProperty, orderAscending);
    }

    /**
     * A page of the newest statuses of the user's activities that are of one of the types, sorted as
     * getAllActivitiesCurrentStatusWithNames sorts them.
     */
    public static List<ActivityStatusExtended> getActivitiesCurrentStatusWithNames(String userName,
            ActivityStatusType[] statusTypes, int firstResult, int pageSize, String sortProperty, boolean orderAscending)
    {
        Map<String, Type> scalars = new LinkedHashMap<>();
        scalars.put("processId", StringType.INSTANCE);
        scalars.put("activityId", StringType.INSTANCE);
        scalars.put("activityName", StringType.INSTANCE);
        scalars.put("processName", StringType.INSTANCE);
        scalars.put("createDate", TimestampType.INSTANCE);
        scalars.put("statusType", IntegerType.INSTANCE);
        String order = SORTABLE.contains(sortProperty) ? sortProperty : "createDate";
        return statusesQuery("SELECT s.process_id AS \"processId\", s.activity_id AS \"activityId\", a.name AS \"activityName\","
                + " p.name AS \"processName\", to_timestamp(a.activated / 1000.0) AS \"createDate\", s.status_type AS \"statusType\"",
                userName, statusTypes, " ORDER BY \"" + order + "\"" + (orderAscending ? " ASC" : " DESC"), scalars)
                .list(ActivityStatusExtended.class, firstResult, pageSize);
    }

    /** How many of the user's activities have a status. */
    public static Long countAllActivitiesCurrentStatus(String userName)
    {
        return countActivitiesCurrentStatus(userName, null);
    }

    /** How many of the user's activities have a newest status of one of the types. */
    public static Long countActivitiesCurrentStatus(String userName, ActivityStatusType[] statusTypes)
    {
        return ((Number) statusesQuery("SELECT count(*)", userName, statusTypes, "", null).uniqueResult()).longValue();
    }

    private static NamedParametersQuery statusesQuery(String select, String userName, ActivityStatusType[] statusTypes,
            String order, Map<String, Type> scalars)
    {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("userName", userName);
        Map<String, Object[]> lists = new LinkedHashMap<>();
        String where = "";
        if (statusTypes != null) {
            lists.put("types", Arrays.stream(statusTypes).map(type -> type == null ? null : type.getType()).toArray());
            where = " AND s.status_type IN (:types)";
        }
        return new NamedParametersQuery(select + STATUSES_OF_USER + where + order, scalars, parameters, lists);
    }
}
