package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The LDAP domains of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDomainsContainer extends ConfigurationDtoContainer<ConfigurationDtoDomain> {
}
