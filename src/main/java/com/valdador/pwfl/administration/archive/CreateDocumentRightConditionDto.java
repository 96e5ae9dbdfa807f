/*
 * Carries one authorization condition given as input for a document class right: the user or group
 * resource, the condition type, an optional index id, an operator with a negation flag, and a
 * comparison value.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"resourceName", "group", "type", "documentClassIndexId", "operator", "negation", "value"})))
public class CreateDocumentRightConditionDto {
    private String resourceName;
    private boolean group;
    private DocumentAuthorizationConditionType type;
    private Long documentClassIndexId;
    private String operator;
    private boolean negation;
    private String value;
}
