/*
 * Read-only view of one stored authorization condition, with its id, type, index id and
 * expression.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * The all-arguments constructor is package-private, so code outside this package builds instances
 * with builder().
 */
@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "type", "indexId", "expression"})))
public class DocumentRightConditionDto {

    private Long id;
    private DocumentAuthorizationConditionType type;
    private Long indexId;
    private String expression;
}
