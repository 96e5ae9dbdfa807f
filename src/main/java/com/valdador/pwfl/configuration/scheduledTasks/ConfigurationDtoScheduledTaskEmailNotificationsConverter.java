/*
 * Converts scheduled-task email notifications between entities and DTOs, carrying only the
 * address. The list form of toEntity has the same shape as in the user notification converter, but
 * here no lookup can fail, so each DTO becomes exactly one entity bound to the given task.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskEmailNotification;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class ConfigurationDtoScheduledTaskEmailNotificationsConverter {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationDtoScheduledTaskEmailNotificationsConverter.class);


    public ConfigurationDtoScheduledTaskEmailNotification convertToDto(ScheduledTaskEmailNotification entity) {
        return ConfigurationDtoScheduledTaskEmailNotification.builder()
                .email(entity.getEmail())
                .build();
    }

    public List<ScheduledTaskEmailNotification> toEntity(List<ConfigurationDtoScheduledTaskEmailNotification> emailNotificationsDto,
                                                         ScheduledTasksTable scheduledTask) {
        return emailNotificationsDto.stream()
                .flatMap(emailNotification -> toEntity(emailNotification, scheduledTask).stream())
                .collect(Collectors.toList());
    }

    public Optional<ScheduledTaskEmailNotification> toEntity(ConfigurationDtoScheduledTaskEmailNotification emailNotificationDto,
                                                             ScheduledTasksTable scheduledTask) {
        // The address is copied as given, with no check, and the Optional is never empty, so the
        // flatMap in the list method keeps every DTO; for example two DTOs give two entities.
        ScheduledTaskEmailNotification entity = new ScheduledTaskEmailNotification();
        entity.setTask(scheduledTask);
        entity.setEmail(emailNotificationDto.getEmail());
        return Optional.of(entity);
    }
}
