/*
 * Describes one process notification: its id, its template path as an editable property, the
 * activities it belongs to and its recipients.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A notification of a process.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessNotification extends ConfigurationDtoConfigObject {

    private String id;
    private ConfigurationDtoEditableProperty templatePath;
    /**
     * Activities are kept as plain strings, not as activity objects.
     */
    private ConfigurationDtoContainer<String> activities = new ConfigurationDtoContainer<>();
    /**
     * Both containers are created with the object, so neither is null after construction.
     */
    private ConfigurationDtoContainer<ConfigurationDtoProcessNotificationRecipient> recipients = new ConfigurationDtoContainer<>();
}
