package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An e-mail address that hears of the runs of a scheduled task.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ConfigurationDtoScheduledTaskEmailNotification extends ConfigurationDtoConfigObject {

    private String email;
}
