package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled task's parameters and their transfer form: the type and the value, in the order of
 * their positions.
 */
class ConfigurationDtoScheduledTaskParametersConverter {

    public static ConfigurationDtoScheduledTaskParameter convertToDto(ScheduledTasksParametersTable parameter) {
        ConfigurationDtoScheduledTaskParameter dto = new ConfigurationDtoScheduledTaskParameter();
        dto.getMetadata().setDisplayValue(parameter.getParameter_value());
        dto.setParameterType(parameter.getParameter_type());
        dto.setValue(parameter.getParameter_value());
        return dto;
    }

    /**
     * The parameters of the task, each at its place in the list.
     */
    public static List<ScheduledTasksParametersTable> toEntity(List<ConfigurationDtoScheduledTaskParameter> parameters, ScheduledTasksTable task) {
        List<ScheduledTasksParametersTable> entities = new ArrayList<>();
        for (int position = 0; position < parameters.size(); position++) {
            ConfigurationDtoScheduledTaskParameter parameter = parameters.get(position);
            entities.add(new ScheduledTasksParametersTable(task, parameter.getParameterType(), parameter.getValue(), position));
        }
        return entities;
    }
}
