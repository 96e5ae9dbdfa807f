/*
 * Describes one index of a link by id, name and type; a ConfigurationDtoLinkConnection points to
 * it through its name.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An index of a document set.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoLinkIndex extends ConfigurationDtoConfigObject {

    private Long id;
    private String name;
    private String type;
}
