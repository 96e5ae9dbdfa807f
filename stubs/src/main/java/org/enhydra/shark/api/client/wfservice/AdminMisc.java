package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: facts about processes and activities, read by their ids. */
public interface AdminMisc {

    String getProcessDefinitionId(String processId) throws BaseException;

    String getProcessMgrProcDefId(SharkTransaction t, String processMgrName) throws BaseException;

    String[][] getProcessExtendedAttributeNameValuePairs(SharkTransaction t, String processId) throws BaseException;

    String[][] getActivitiesExtendedAttributeNameValuePairs(String processId, String activityId) throws BaseException;

    String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction t, String processId, String activityId)
            throws BaseException;

    String getActivityDefinitionId(SharkTransaction t, String processId, String activityId) throws BaseException;

    String getActivitiesExtendedAttributeValue(SharkTransaction t, String processId, String activityId, String name)
            throws BaseException;

    long getProcessCreatedTime(SharkTransaction t, String processId) throws BaseException;

    long getProcessStartedTime(SharkTransaction t, String processId) throws BaseException;

    String getProcessRequesterUsername(SharkTransaction t, String processId) throws BaseException;

    long getActivityCreatedTime(String processId, String activityId) throws BaseException;

    long getActivityFinishTime(String processId, String activityId) throws BaseException;

    String getActivityResourceUsername(String processId, String activityId) throws BaseException;

    long getActivityCreatedTime(SharkTransaction t, String processId, String activityId) throws BaseException;

    long getActivityStartedTime(SharkTransaction t, String processId, String activityId) throws BaseException;

    String getActivityResourceUsername(SharkTransaction t, String processId, String activityId) throws BaseException;
}
