package com.valdador.pwfl.configuration.dto.dashboards;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Who a dashboard is shared with: everyone, a user or a group.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboardShare extends ConfigurationDtoConfigObject {

    private String type;
    private String resource;
}
