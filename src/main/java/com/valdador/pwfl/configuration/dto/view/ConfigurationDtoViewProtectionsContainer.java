package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The users and groups that a search view is shared with.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewProtectionsContainer extends ConfigurationDtoContainer<ConfigurationDtoViewProtection> {
}
