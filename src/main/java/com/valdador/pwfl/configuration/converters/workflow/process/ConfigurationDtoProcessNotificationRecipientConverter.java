/*
 * Exports notification recipients as DTOs that hold the notification id, the recipient type and
 * the recipient value unchanged, one DTO per recipient in list order.
 */
package com.valdador.pwfl.configuration.converters.workflow.process;

import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The recipients of notifications in their transfer form: the type (user, group, position) and the
 * value.
 */
public class ConfigurationDtoProcessNotificationRecipientConverter {

	public static List<ConfigurationDtoProcessNotificationRecipient> convertToDto(List<NotificationRecipientTable> recipients) {
		return recipients.stream().map(r -> {
			ConfigurationDtoProcessNotificationRecipient dto = new ConfigurationDtoProcessNotificationRecipient();
			// The recipient value is the node's label, so two recipients of different types with
			// the same value look alike in the tree.
			dto.getMetadata().setDisplayValue(r.getRecipientVal());
			dto.setNotificationdefid(r.getNotificationDefId());
			dto.setRecipientType(r.getRecipientType());
			dto.setRecipientVal(r.getRecipientVal());
			return dto;
		}).collect(Collectors.toList());
	}
}
