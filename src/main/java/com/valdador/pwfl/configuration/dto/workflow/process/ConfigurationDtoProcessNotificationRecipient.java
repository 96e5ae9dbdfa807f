/*
 * Holds one recipient of a notification: the notification's id, the kind of recipient and its
 * value. All three are plain strings, and nothing here checks them.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A recipient of a notification.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessNotificationRecipient extends ConfigurationDtoConfigObject {

    private String notificationdefid;
    private String recipientType;
    private String recipientVal;
}
