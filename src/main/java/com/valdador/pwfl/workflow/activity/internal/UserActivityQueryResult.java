/*
 * Holds one row of a user-activity query, covering process and activity identity, names, state,
 * date, deadline, assignee and delegate strings and a new flag, exposed only through getters.
 */
package com.valdador.pwfl.workflow.activity.internal;

import java.math.BigInteger;

/**
 * There are no setters and the constructor assigns nothing, so each getter returns null, or false
 * for isNew, unless the private fields are written reflectively.
 */
public class UserActivityQueryResult {
    private String processId;
    private String processName;
    private String processDescription;
    private String processDefinitionId;
    private String activityId;
    private String activityDefinitionId;
    private String activityName;
    /**
     * activityDate is a BigInteger and deadline a Long wrapper, so both can be null, unlike the
     * primitive isNew.
     */
    private BigInteger activityDate;
    private String activityState;
    private Long deadline;
    private String assignees;
    private String delegates;
    private boolean isNew;
    
    public UserActivityQueryResult() {
        super();
    }
    
    public String getProcessId() {
        return processId;
    }
    public String getProcessName() {
        return processName;
    }
    public String getProcessDescription() {
        return processDescription;
    }
    public String getProcessDefinitionId() {
        return processDefinitionId;
    }
    public String getActivityId() {
        return activityId;
    }
    public String getActivityDefinitionId() {
        return activityDefinitionId;
    }
    public String getActivityName() {
        return activityName;
    }
    public BigInteger getActivityDate() {
        return activityDate;
    }
    public String getActivityState() {
        return activityState;
    }
    public Long getDeadline() {
        return deadline;
    }
    public String getAssignees() {
        return assignees;
    }
    public String getDelegates() {
        return delegates;
    }
    /**
     * Because the boolean getter is named isNew(), JavaBeans introspection reports this field as a
     * property called "new".
     */
    public boolean isNew() {
        return isNew;
    }
}
