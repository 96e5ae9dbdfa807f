/*
 * Adds an activity reference, held as a Long, to the inherited variable definition id and typed
 * value slots.
 */
package com.talrarex.database.workflow.activities;

import com.talrarex.database.workflow.WorkflowDataMeta;

public class ActivityDataMeta extends WorkflowDataMeta
{
    Long activity;
    
    public Long getActivity()
    {
        return activity;
    }

    public void setActivity(final Long activity)
    {
        this.activity = activity;
    }


}
