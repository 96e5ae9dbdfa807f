package com.valdador.pwfl.configuration.dto.dashboards;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dashboard shown by default.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDefaultDashboard extends ConfigurationDtoConfigObject {

    private String name;
}
