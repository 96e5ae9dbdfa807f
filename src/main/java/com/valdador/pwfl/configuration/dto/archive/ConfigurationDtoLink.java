/*
 * Describes a link: its own indexes, the connections that join them to document classes, and its
 * rights. Each connection names a link index, a document class and that class's index, all as
 * strings, so the joins work by name rather than by object reference.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A set of documents joined across document classes.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoLink extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    private ConfigurationDtoContainer<ConfigurationDtoLinkIndex> indexes = new ConfigurationDtoContainer<>();
    /**
     * Each connection matches an entry of indexes by linkIndexName.
     */
    private ConfigurationDtoContainer<ConfigurationDtoLinkConnection> connections = new ConfigurationDtoContainer<>();
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();

    /**
     * The name goes both to the superclass and to name.
     */
    public ConfigurationDtoLink(String name) {
        super(name);
        this.name = name;
    }
}
