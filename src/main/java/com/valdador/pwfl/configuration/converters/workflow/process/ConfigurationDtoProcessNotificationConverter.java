package com.valdador.pwfl.configuration.converters.workflow.process;

import com.talrarex.database.notifications.NotificationDefTable;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The notification definitions in their transfer form: the id, shown by the name, and the template
 * file; the exporter adds the activities and recipients.
 */
public class ConfigurationDtoProcessNotificationConverter {

	public static List<ConfigurationDtoProcessNotification> convertToDto(List<NotificationDefTable> notifications) {
		return notifications.stream().map(n -> {
			ConfigurationDtoProcessNotification dto = new ConfigurationDtoProcessNotification();
			dto.getMetadata().setDisplayValue(n.getName());
			dto.setId(String.valueOf(n.getId()));
			dto.setTemplatePath(new ConfigurationDtoEditableProperty(n.getTemplatePath()));
			return dto;
		}).collect(Collectors.toList());
	}
}
