/*
 * Carries one activity's record: numeric object id and process references, string ids for process,
 * activity, definition and resource, its state, two times held as Longs, a version counter,
 * performer, name and description. Every member is a plain accessor except the state setter, which
 * takes text and converts it to an ActivityState.
 */
package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.workflow.activity.ActivityState;

public class ActivityMeta
{
    Long objectId;
    Long process;
    String processId;
    String activityId;
    String activityDefinitionId;
    /**
     * Set only through setActivityState(String), as there is no setter taking an ActivityState, so
     * reading it back yields the converted enum rather than the text that was passed in.
     */
    ActivityState activityState;
    String resourceId;
    /**
     * Both times are kept as Long values rather than Date, unlike the date slot in
     * WorkflowDataMeta.
     */
    Long activatedTime;
    Long lastStateTime;
    /**
     * A primitive int, so it reads 0 until set, while the wrapper fields above read null.
     */
    int objectVersion;
    String performer;
    String name;
    String description;
    
    /**
     * The mapping from String to enum is left to ActivityState.getState, so what an unknown string
     * yields depends on that method.
     */
    public void setActivityState(String state)
    {
        activityState = ActivityState.getState(state);
    }

    public Long getObjectId()
    {
        return objectId;
    }

    public Long getProcess()
    {
        return process;
    }

    public String getProcessId()
    {
        return processId;
    }

    public String getActivityId()
    {
        return activityId;
    }

    public String getActivityDefinitionId()
    {
        return activityDefinitionId;
    }

    public ActivityState getActivityState()
    {
        return activityState;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public Long getActivatedTime()
    {
        return activatedTime;
    }

    public Long getLastStateTime()
    {
        return lastStateTime;
    }

    public int getObjectVersion()
    {
        return objectVersion;
    }

    public String getPerformer()
    {
        return performer;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setObjectId(final Long objectId)
    {
        this.objectId = objectId;
    }

    public void setProcess(final Long process)
    {
        this.process = process;
    }

    public void setProcessId(final String processId)
    {
        this.processId = processId;
    }

    public void setActivityId(final String activityId)
    {
        this.activityId = activityId;
    }

    public void setActivityDefinitionId(final String activityDefinitionId)
    {
        this.activityDefinitionId = activityDefinitionId;
    }
    
    public void setResourceId(final String resourceId)
    {
        this.resourceId = resourceId;
    }

    public void setActivatedTime(final Long activatedTime)
    {
        this.activatedTime = activatedTime;
    }

    public void setLastStateTime(final Long lastStateTime)
    {
        this.lastStateTime = lastStateTime;
    }

    public void setObjectVersion(final int objectVersion)
    {
        this.objectVersion = objectVersion;
    }

    public void setPerformer(final String performer)
    {
        this.performer = performer;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }
    
}
