package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user or group that the condition protections of a document class apply to.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassConditionProtectionConnection extends ConfigurationDtoConfigObject {

    private String resourceId;
    private boolean group;
}
