/*
 * Records a deadline for one activity: the activity as a Long, an exception name, and a time limit
 * as a Long whose unit this class does not fix, all through plain getters and setters.
 */
package com.talrarex.database.workflow.activities;

public class ActivityDeadlineMeta
{
    Long activity;
    String exceptionName;
    Long timeLimit;

    public Long getActivity()
    {
        return activity;
    }

    public String getExceptionName()
    {
        return exceptionName;
    }

    public Long getTimeLimit()
    {
        return timeLimit;
    }

    public void setActivity(final Long activity)
    {
        this.activity = activity;
    }

    public void setExceptionName(final String exceptionName)
    {
        this.exceptionName = exceptionName;
    }

    public void setTimeLimit(final Long timeLimit)
    {
        this.timeLimit = timeLimit;
    }
    
    
}
