/*
 * Pairs an activity, held as a Long, with a String resource id, through plain getters and setters
 * that do no validation.
 */
package com.talrarex.database.workflow.activities;

public class ActivityAssignmentMeta
{
    Long activity;
    String resourceId;

    public Long getActivity()
    {
        return activity;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public void setActivity(final Long activity)
    {
        this.activity = activity;
    }

    public void setResourceId(final String resourceId)
    {
        this.resourceId = resourceId;
    }
    
    
}
