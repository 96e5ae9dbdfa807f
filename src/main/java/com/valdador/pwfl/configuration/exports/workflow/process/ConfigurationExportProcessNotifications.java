/*
 * Exports the notifications of one process and loads the raw notification tables they are built
 * from. Each of the three loaders reads a whole table through a Hibernate session from
 * TransactionWrapper. The caller converts their rows to DTOs once and passes them to
 * exportConfiguration for every process. That method selects the notifications linked to the
 * process and copies them. It then points each copy's template at a per-process path, attaches
 * activity ids and recipients, and sorts the result by display value.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivity;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportProcessNotifications {
	
	public List<ConfigurationDtoProcessNotification> exportConfiguration(
			String processDefId,
			List<ConfigurationDtoProcessNotification> allProcessesNotifications,
			List<ConfigurationDtoProcessNotificationActivity> allProcessesNotificationsProcAct,
			List<ConfigurationDtoProcessNotificationRecipient> allProcessesNotificationsRecipients) {
		
		// Collects the ids of the notification defs this process links to; the set turns a
		// notification linked through several activities into a single entry.
		Set<String> processNotificationIds = allProcessesNotificationsProcAct.stream()
				.filter(n -> n.getProcessDefId().equals(processDefId))
				.map(ConfigurationDtoProcessNotificationActivity::getNotificationDefId).collect(Collectors.toSet());
		
		// Links hold the notification id as a string, so the notification id is compared through
		// toString(). A notification of several processes is copied for each, since the loop below
		// sets the process's own template path on it.
		List<ConfigurationDtoProcessNotification> processNotifications = allProcessesNotifications.stream()
				.filter(n -> processNotificationIds.contains(n.getId().toString()))
				.map(n -> {
					// The copy carries only the display value, id and template path; activities
					// and recipients are set in the loop below.
					ConfigurationDtoProcessNotification copy = new ConfigurationDtoProcessNotification();
					copy.getMetadata().setDisplayValue(n.getMetadata().getDisplayValue());
					copy.setId(n.getId());
					copy.setTemplatePath(n.getTemplatePath());
					return copy;
				})
				.collect(Collectors.toList());
		
		for(ConfigurationDtoProcessNotification notification: processNotifications) {
			String baseTemplatePath = notification.getTemplatePath().getValue();
			
			// Template path is rewritten relative to the home directory, per process
			String templatePath = "{plusworkflow.home}/processNotificationsTemplates/" + processDefId + "/" +
					Paths.get(baseTemplatePath).getFileName();
			
			// For example, base path '/data/tpl/mail.html' in process 'proc1' becomes
			// '{plusworkflow.home}/processNotificationsTemplates/proc1/mail.html', since
			// getFileName keeps only the last path element.
			notification.setTemplatePath(new ConfigurationDtoEditableProperty(templatePath));
			
			// Activity def ids are taken from every link of this notification, matched on the
			// notification id as a string.
			notification.getActivities().setList(
					allProcessesNotificationsProcAct.stream()
						.filter(npc -> npc.getNotificationDefId().equals(notification.getId().toString()))
						.map(ConfigurationDtoProcessNotificationActivity::getActivityDefId).collect(Collectors.toList())
			);
			
			// Recipients are kept as converted DTOs and matched the same way, on their
			// notification def id.
			notification.getRecipients().setList(
					allProcessesNotificationsRecipients.stream()
						.filter(nr -> nr.getNotificationdefid().equals(notification.getId().toString()))
						.collect(Collectors.toList())
						);
		}
		return processNotifications.stream()
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}

	/**
	 * Reads every notification def row through a criteria query with no restriction.
	 */
	public List<NotificationDefTable> getAllNotificationDefs() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(NotificationDefTable.class);
			return dc.getExecutableCriteria(session).list();
		});
	}

	/**
	 * Reads every notification-to-activity link row the same way.
	 */
	public List<NotificationProcActTable> getAllProcessesNotificationActivities() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(NotificationProcActTable.class);
			return dc.getExecutableCriteria(session).list();
		});
	}

	/**
	 * Reads every notification recipient row the same way.
	 */
	public List<NotificationRecipientTable> getAllProcessesNotificationsRecipients() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(NotificationRecipientTable.class);
			return dc.getExecutableCriteria(session).list();
		});
	}
}
