package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The users of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoUsersContainer extends ConfigurationDtoContainer<ConfigurationDtoUser> {
}
