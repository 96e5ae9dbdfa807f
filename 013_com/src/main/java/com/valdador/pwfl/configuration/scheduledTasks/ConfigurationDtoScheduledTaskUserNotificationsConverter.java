/*
 * Converts scheduled-task user notifications between entities and DTOs, naming the user by user
 * name in the DTO. Export reads the name from the entity's user. Import looks up each name through
 * UserService and builds entities bound to the given task, skipping names that match no user.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskUserNotification;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskUserNotification;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ConfigurationDtoScheduledTaskUserNotificationsConverter {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationDtoScheduledTaskUserNotificationsConverter.class);

    @Autowired
    private UserService userService;


    public ConfigurationDtoScheduledTaskUserNotification convertToDto(ScheduledTaskUserNotification entity) {
        return ConfigurationDtoScheduledTaskUserNotification.builder()
                .userName(entity.getUser().getUserName())
                .build();
    }

    public List<ScheduledTaskUserNotification> toEntity(List<ConfigurationDtoScheduledTaskUserNotification> userNotificationsDto, ScheduledTasksTable scheduledTask) {
        // Each DTO yields zero or one entity; for example three DTOs with one unknown user name
        // give two entities, and the unknown one is only logged.
        return userNotificationsDto.stream()
                .flatMap(userNotificationDto -> toEntity(userNotificationDto, scheduledTask).stream())
                .collect(Collectors.toList());
    }

    public Optional<ScheduledTaskUserNotification> toEntity(ConfigurationDtoScheduledTaskUserNotification userNotificationDto, ScheduledTasksTable scheduledTask) {
        User user = userService.getUser(userNotificationDto.getUserName());
        // An unknown user is logged as a warning rather than raised as an error, so one missing
        // account does not stop the import of the rest of the task's notifications.
        if (user == null) {
            log.warn("User with login [{}] was not found for scheduled task with static id [{}], " +
                            "skipping this user notification",
                    userNotificationDto.getUserName(), scheduledTask.getStaticId());
            return Optional.empty();
        }

        ScheduledTaskUserNotification entity = new ScheduledTaskUserNotification();
        entity.setTask(scheduledTask);
        entity.setUser(user);
        return Optional.of(entity);
    }
}
