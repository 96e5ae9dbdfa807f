/*
 * Ties a notification definition to one activity of one process, all three by string id, as a flat
 * record with no links to other objects.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An activity that sends a notification.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessNotificationActivity extends ConfigurationDtoConfigObject {

    private String notificationDefId;
    private String processDefId;
    private String activityDefId;
}
