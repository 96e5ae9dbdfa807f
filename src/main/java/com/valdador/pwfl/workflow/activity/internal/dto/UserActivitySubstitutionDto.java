/*
 * Read-only record of one substitution on an assignee: the user's id and full name and the
 * transfer type used. Other packages create it through the builder.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import com.valdador.pwfl.workflow.assignment.TransferType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder(setterPrefix = "")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class UserActivitySubstitutionDto {

    private String userId;
    private String fullName;
    private TransferType substitutionType;

}
