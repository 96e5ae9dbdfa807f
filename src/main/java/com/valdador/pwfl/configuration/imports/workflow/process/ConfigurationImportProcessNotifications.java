/*
 * Creates notification definitions for one process DTO, each with its activity link rows and
 * recipient rows, written straight through the current Hibernate session. A notification is
 * skipped when a stored definition has the same name and is linked to this process definition
 * through the preloaded activity links.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds a process's notifications that it does not have yet (by name), with the activities that
 * they are sent from and their recipients.
 */
@Component
public class ConfigurationImportProcessNotifications {

	@Autowired
	private SessionFactory sessionFactory;

	@Transactional
	public void importConfiguration(ConfigurationDtoProcess processDto, List<NotificationDefTable> allProcessesNotificationsInBase,
			List<NotificationProcActTable> allProcessesNotificationsProcActInBase,
			List<NotificationRecipientTable> allProcessesNotificationsRecipientsInBase, ConfigurationTransferAudit importAudit) {
		if (processDto.getNotifications() == null || !processDto.getNotifications().getMetadata().isSelected()) {
			return;
		}
		// Collects the ids of the definitions linked to this process through any activity. A
		// stored definition with no activity link is therefore not matched here.
		Set<String> processNotificationIds = allProcessesNotificationsProcActInBase.stream()
				.filter(link -> processDto.getProcessDefId().equals(link.getProcessDefId()))
				.map(NotificationProcActTable::getNotificationDefId).collect(Collectors.toSet());
		// getCurrentSession relies on the transaction opened by @Transactional. Every save below
		// joins it, so a runtime exception rolls back all the notifications of this call.
		Session session = sessionFactory.getCurrentSession();
		for (ConfigurationDtoProcessNotification notificationDto : processDto.getNotifications().getOnlySelectedElements()) {
			// The display value serves as the notification name, both for matching and for
			// storing.
			String name = notificationDto.getMetadata().getDisplayValue();
			// Ids are compared as strings because the links keep the definition id as text. For
			// example, id 12 matches a link that holds "12".
			if (allProcessesNotificationsInBase.stream().anyMatch(n -> name.equals(n.getName())
					&& processNotificationIds.contains(String.valueOf(n.getId())))) {
				continue;
			}
			NotificationDefTable notification = new NotificationDefTable();
			notification.setName(name);
			notification.setTemplatePath(notificationDto.getTemplatePath() == null ? null : notificationDto.getTemplatePath().getValue());
			// save returns the generated identifier, which is turned into the string form that the
			// link and recipient rows store. It must be taken before those rows are built.
			String id = String.valueOf(session.save(notification));
			if (notificationDto.getActivities() != null) {
				for (String activityDefId : notificationDto.getActivities().getList()) {
					NotificationProcActTable link = new NotificationProcActTable();
					link.setNotificationDefId(id);
					link.setProcessDefId(processDto.getProcessDefId());
					link.setActivityDefId(activityDefId);
					session.save(link);
				}
			}
			if (notificationDto.getRecipients() != null) {
				// Unlike activities, only the selected recipients are saved.
				for (ConfigurationDtoProcessNotificationRecipient recipient : notificationDto.getRecipients().getOnlySelectedElements()) {
					NotificationRecipientTable recipientRow = new NotificationRecipientTable();
					recipientRow.setNotificationDefId(id);
					recipientRow.setRecipientType(recipient.getRecipientType());
					recipientRow.setRecipientVal(recipient.getRecipientVal());
					session.save(recipientRow);
				}
			}
			importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_NOTIFICATIONS, processDto.getProcessDefId() + ": " + name);
		}
	}
}
