/*
 * Keeps search views in two groups: public ones in a generic container and private ones in their
 * own container type. Both are created with the object, so neither starts null.
 */
package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The search views: public and private.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewsContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoContainer<ConfigurationDtoView> publicViews = new ConfigurationDtoContainer<>();
    private ConfigurationDtoViewsPrivateContainer privateViews = new ConfigurationDtoViewsPrivateContainer();
}
