/*
 * Groups scheduled tasks by being their container itself, and adds a name and a flag for the
 * default system category.
 */
package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A category of scheduled tasks with its tasks.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoScheduledTaskCategory extends ConfigurationDtoContainer<ConfigurationDtoScheduledTask> {

    private String name;
    private boolean defaultSystemCategory;

    /**
     * Gives the name to the container's constructor and keeps it here as well.
     */
    public ConfigurationDtoScheduledTaskCategory(String name) {
        super(name);
        this.name = name;
    }
}
