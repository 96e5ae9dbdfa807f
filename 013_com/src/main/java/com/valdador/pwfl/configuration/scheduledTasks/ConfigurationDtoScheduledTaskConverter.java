/*
 * Builds the export DTO of one scheduled task from its table row. It loads the task's parameters
 * by task id, copies the schedule fields, and converts the user and email notification lists
 * through the two injected notification converters. It also wraps the active flag as an editable
 * boolean property. The converted parameters then decide whether the task may be exported at all,
 * and that decision sets the export flag and the selection and display metadata.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class converts scheduled task to scheduled task dto
 */
@Component
class ConfigurationDtoScheduledTaskConverter {
    @Autowired
    private ConfigurationDtoScheduledTaskUserNotificationsConverter userNotificationsConverter;
    @Autowired
    private ConfigurationDtoScheduledTaskEmailNotificationsConverter emailNotificationsConverter;

    @Transactional
    public ConfigurationDtoScheduledTask convertToDto(ScheduledTasksTable scheduledTasksTable) {
        // Parameters are converted first because the exportability check at the end scans this
        // converted list, not the table rows.
        List<ConfigurationDtoScheduledTaskParameter> scheduledTaskParameters =
                ScheduledTasksParameterDAO.getByTaskId(scheduledTasksTable.getId())
                        .stream()
                        .map(ConfigurationDtoScheduledTaskParametersConverter::convertToDto)
                        .collect(Collectors.toList());

        ConfigurationDtoScheduledTask configurationDtoScheduledTask = new ConfigurationDtoScheduledTask(scheduledTasksTable.getName());
        configurationDtoScheduledTask.setDescription(scheduledTasksTable.getDescription());
        configurationDtoScheduledTask.setStaticId(scheduledTasksTable.getStaticId());
        configurationDtoScheduledTask.setPlanMode(scheduledTasksTable.getPlanMode());
        configurationDtoScheduledTask.setSaveHistory(scheduledTasksTable.getSaveHistory());
        configurationDtoScheduledTask.setClassName(scheduledTasksTable.getClass_name());
        configurationDtoScheduledTask.setMethodName(scheduledTasksTable.getMethod_name());
        configurationDtoScheduledTask.setFirstRun(scheduledTasksTable.getFirst_run());
        configurationDtoScheduledTask.setNextRun(scheduledTasksTable.getNext_run());
        // The DTO's list holders are filled through setList, not replaced, here and for both
        // notification lists.
        configurationDtoScheduledTask.getScheduledTaskParameters().setList(scheduledTaskParameters);
        configurationDtoScheduledTask.setPeriodValue(scheduledTasksTable.getPeriodValue());
        // The unit's name is read only when a period value is present, so a task with no period
        // value gets a null unit even if the row holds one.
        configurationDtoScheduledTask.setPeriodUnit(scheduledTasksTable.getPeriodValue() != null ? scheduledTasksTable.getPeriodUnit().name() : null);
        configurationDtoScheduledTask.setStartingHour(scheduledTasksTable.getStartingHour());
        configurationDtoScheduledTask.setEndingHour(scheduledTasksTable.getEndingHour());
        configurationDtoScheduledTask.setTargetHour(scheduledTasksTable.getTargetHour());
        configurationDtoScheduledTask.setTargetMinute(scheduledTasksTable.getTargetMinute());
        configurationDtoScheduledTask.setDaysFromMonthEnd(scheduledTasksTable.getDaysFromMonthEnd());
        configurationDtoScheduledTask.getUserNotifications().setList(scheduledTasksTable.getUserNotifications().stream()
                .map(userNotificationsConverter::convertToDto)
                .collect(Collectors.toList()));
        configurationDtoScheduledTask.getEmailNotifications().setList(scheduledTasksTable.getEmailNotifications().stream()
                .map(emailNotificationsConverter::convertToDto)
                .collect(Collectors.toList()));
        // The active value is stored as its string form and tagged with the BOOLEAN data type.
        configurationDtoScheduledTask.setActive(new ConfigurationDtoEditableProperty(scheduledTasksTable.getIs_active()
                .toString(), ConfigurationDtoEditablePropertyDataType.BOOLEAN));

        // One parameter whose type is the ComponentFile class name is enough to make the task
        // non-exportable; a task without parameters is exportable.
        boolean canBeExported = scheduledTaskParameters.stream()
                .noneMatch(param -> param.getParameterType().equals("com.valdador.pwfl.customfile.ComponentFile"));

        configurationDtoScheduledTask.setCanBeExported(canBeExported);
        // A non-exportable task is also made non-selectable and its properties are not displayed,
        // so the export flag, selection and display always agree.
        configurationDtoScheduledTask.getMetadata().setSelectable(canBeExported);
        configurationDtoScheduledTask.getMetadata().setDisplayProperties(canBeExported);

        return configurationDtoScheduledTask;
    }
}
