package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The storage devices of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDevicesContainer extends ConfigurationDtoContainer<ConfigurationDtoDevice> {
}
