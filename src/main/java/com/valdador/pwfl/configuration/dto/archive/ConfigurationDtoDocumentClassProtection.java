package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user or group that a document class is protected for.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassProtection extends ConfigurationDtoConfigObject {

    private String resourceId;
    private boolean group;
}
