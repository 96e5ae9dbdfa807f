/*
 * Read-only view of one assignee of a user activity, with that assignee's substitutions. Its
 * all-field constructor is package-private, so other packages create instances only through the
 * builder.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder(setterPrefix = "")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class UserActivityAssigneeDto {

    private String userId;
    private String fullName;
    private boolean hasAvatar;
    private String backgroundColor;
    private List<UserActivitySubstitutionDto> substitutions;

}
