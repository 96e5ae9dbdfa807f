package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A protection of a document class that holds under a condition.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassConditionProtection extends ConfigurationDtoConfigObject {

    private String userId;
    private boolean group;
    private String condition;
    private String conditionType;
}
