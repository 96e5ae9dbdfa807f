/*
 * Read-only summary of one user activity: identifiers of its process, the activity's date and
 * status flags, the process fields to display and the assignees. It has no setters, and outside
 * this package it is created only through the builder.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder(setterPrefix = "")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class UserActivityDto {

    private String processId;
    private String processName;
    private String processDescription;
    private String processDefinitionId;
    private String activityId;
    private String activityName;
    private Date activityDate;
    /**
     * For this boolean field, Lombok names the getter and the builder method isNew(), not
     * isIsNew().
     */
    private boolean isNew;
    private boolean deadlineExceeded;
    private List<UserActivityProcessFieldDto> processFields;
    private List<UserActivityAssigneeDto> assignees;
    private String processKey;
    private UserActivityStatus status;

}
