/*
 * Exports each link between a notification definition and a process activity as a DTO that holds
 * the notification, process and activity ids unchanged, one DTO per link in the same order.
 */
package com.valdador.pwfl.configuration.converters.workflow.process;

import com.talrarex.database.notifications.NotificationProcActTable;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivity;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The links of notifications to the activities of processes, in their transfer form.
 */
public class ConfigurationDtoProcessNotificationActivityConverter {

	public static List<ConfigurationDtoProcessNotificationActivity> convertToDto(List<NotificationProcActTable> links) {
		return links.stream().map(l -> {
			ConfigurationDtoProcessNotificationActivity dto = new ConfigurationDtoProcessNotificationActivity();
			// The activity id labels the node, so links from different notifications to the same
			// activity show the same label.
			dto.getMetadata().setDisplayValue(l.getActivityDefId());
			dto.setNotificationDefId(l.getNotificationDefId());
			dto.setProcessDefId(l.getProcessDefId());
			dto.setActivityDefId(l.getActivityDefId());
			return dto;
		}).collect(Collectors.toList());
	}
}
