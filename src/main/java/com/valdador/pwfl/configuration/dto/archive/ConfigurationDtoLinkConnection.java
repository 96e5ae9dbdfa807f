package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The index of a document class that an index of a document set is joined to.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoLinkConnection extends ConfigurationDtoConfigObject {

    private String linkIndexName;
    private String documentClassName;
    private String documentClassIndexName;
}
