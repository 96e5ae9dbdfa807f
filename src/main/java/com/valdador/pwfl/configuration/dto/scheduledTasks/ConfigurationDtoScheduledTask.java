/*
 * Holds one scheduled task as a transfer object: the class and method names it calls, its first
 * run, whether it runs once, its period, and whether history is saved. It also carries its
 * parameters and the e-mail addresses and users to notify. Lombok supplies its getters, setters
 * and no-argument constructor.
 */
package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A scheduled task.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoScheduledTask extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    private ConfigurationDtoEditableProperty active;
    private String className;
    private String methodName;
    private java.util.Date firstRun;
    /**
     * runOnce and canBeExported are primitives, so they default to false and are never null,
     * unlike the boxed fields beside them.
     */
    private boolean runOnce;
    /**
     * The period is kept twice, as a value with its unit and as milliseconds; setting one does not
     * update the other.
     */
    private Long periodValue;
    private String periodUnit;
    private Long periodMilliseconds;
    private Boolean saveHistory;
    private boolean canBeExported;
    /**
     * The three child containers are created with the object rather than left null, so callers can
     * add to them right after construction.
     */
    private ConfigurationDtoContainer<ConfigurationDtoScheduledTaskParameter> scheduledTaskParameters = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoScheduledTaskEmailNotification> emailNotifications = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoScheduledTaskUserNotification> userNotifications = new ConfigurationDtoContainer<>();

    /**
     * Passes the name to the parent constructor and also keeps it in this class's own field.
     */
    public ConfigurationDtoScheduledTask(String name) {
        super(name);
        this.name = name;
    }
}
