/*
 * Turns a stored scheduled task row into its export DTO: the task's parameters are loaded by task
 * ID and converted, its scalar fields are copied, and the task is marked exportable or not
 * depending on its parameter types.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksParameterDAO;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditablePropertyDataType;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskParameter;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoScheduledTaskConverter {

    public static ConfigurationDtoScheduledTask convertToDto(ScheduledTasksTable scheduledTasksTable) {
        // Parameters come from the DAO by task ID, one query per task, rather than from the row
        // object.
        List<ConfigurationDtoScheduledTaskParameter> scheduledTaskParameters = ScheduledTasksParameterDAO.getByTaskId(scheduledTasksTable.getId()).stream()
                .map(ConfigurationDtoScheduledTaskParametersConverter::convertToDto)
                .collect(Collectors.toList());

        ConfigurationDtoScheduledTask configurationDtoScheduledTask = new ConfigurationDtoScheduledTask(scheduledTasksTable.getName());
        configurationDtoScheduledTask.setDescription(scheduledTasksTable.getDescription());
        configurationDtoScheduledTask.setSaveHistory(scheduledTasksTable.getSaveHistory());
        configurationDtoScheduledTask.setClassName(scheduledTasksTable.getClass_name());
        configurationDtoScheduledTask.setMethodName(scheduledTasksTable.getMethod_name());
        configurationDtoScheduledTask.setFirstRun(scheduledTasksTable.getFirst_run());
        configurationDtoScheduledTask.getScheduledTaskParameters().setList(scheduledTaskParameters);
        configurationDtoScheduledTask.setRunOnce(scheduledTasksTable.getRun_once());
        configurationDtoScheduledTask.setPeriodValue(scheduledTasksTable.getPeriodValue());
        // The unit name is exported only when a period value exists, so a task without a period
        // gets null for both regardless of any stored unit.
        configurationDtoScheduledTask.setPeriodUnit(
                scheduledTasksTable.getPeriodValue() != null
                        ? scheduledTasksTable.getPeriodUnit().name()
                        : null
        );
        // The active flag becomes an editable boolean property holding its string form, "true" or
        // "false", which import reads back with BooleanUtils.toBoolean.
        configurationDtoScheduledTask.setActive(
                new ConfigurationDtoEditableProperty(
                        scheduledTasksTable.getIs_active().toString(),
                        ConfigurationDtoEditablePropertyDataType.BOOLEAN
                )
        );

        // A task with any parameter whose type is the ComponentFile class name cannot be exported:
        // parameters of types String and ComponentFile give false, while no parameters at all give
        // true. The same flag also makes the task unselectable and hides its properties.
        boolean canBeExported = scheduledTaskParameters.stream().noneMatch(
                parameter -> parameter.getParameterType().equals("com.valdador.pwfl.customfile.ComponentFile")
        );
        configurationDtoScheduledTask.setCanBeExported(canBeExported);
        configurationDtoScheduledTask.getMetadata().setSelectable(canBeExported);
        configurationDtoScheduledTask.getMetadata().setDisplayProperties(canBeExported);

        return configurationDtoScheduledTask;
    }

}
