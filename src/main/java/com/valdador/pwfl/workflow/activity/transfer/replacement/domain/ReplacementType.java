/*
 * Lists the three replacement choices, each paired with a lowercase string value.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ReplacementType {

    ALL("all"),
    NONE("none"),
    SELECTED("selected");

    private String value;

}
