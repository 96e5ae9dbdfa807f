package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.workflow.activity.ActivityStatusType;

/**
 * A status that the work on an activity has had (a row of pm_activity_status): its type, and
 * whether the activity was accepted from a checking form.
 */
public class ActivityStatus
{
    private final Integer type;
    private final Boolean checkFormAccept;

    public ActivityStatus(Integer type, Boolean checkFormAccept)
    {
        this.type = type;
        this.checkFormAccept = checkFormAccept;
    }

    /**
     * The stored type as the status enum; null for a type that it does not name.
     */
    public ActivityStatusType getTypeAsEnum()
    {
        return ActivityStatusType.forType(type);
    }

    public Boolean getCheckFormAccept()
    {
        return checkFormAccept;
    }
}
