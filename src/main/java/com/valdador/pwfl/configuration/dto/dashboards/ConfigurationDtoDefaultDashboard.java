package com.valdador.pwfl.configuration.dto.dashboards;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dashboard shown by default, and to whom: a user ("USER") or a group ("GROUP"), by name.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDefaultDashboard extends ConfigurationDtoConfigObject {

    private String type;
    private String name;
}
