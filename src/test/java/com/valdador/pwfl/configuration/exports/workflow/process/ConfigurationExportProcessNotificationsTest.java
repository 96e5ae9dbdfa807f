/*
 * Checks how the notification export filters by process. Table rows are built with small helpers,
 * turned into DTOs by the three static converters, and passed with a process id to
 * exportConfiguration. The test expects only notifications bound to that process, each with its
 * activity ids and recipients. Each template path is expected to be rewritten under the home
 * placeholder, in a folder named after the process. A second test exports one notification for two
 * processes from the same inputs.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.configuration.converters.workflow.process.ConfigurationDtoProcessNotificationActivityConverter;
import com.valdador.pwfl.configuration.converters.workflow.process.ConfigurationDtoProcessNotificationConverter;
import com.valdador.pwfl.configuration.converters.workflow.process.ConfigurationDtoProcessNotificationRecipientConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A process's notifications in the configuration export: those bound to one of its activities,
 * with those activities and the notification's recipients, the template under the home directory.
 */
class ConfigurationExportProcessNotificationsTest {

    /**
     * The template sits in an absolute folder; the export is expected to keep only the file name,
     * such as approved.html, and to put it under the process folder.
     */
    private static NotificationDefTable notification(long id, String name) {
        NotificationDefTable notification = new NotificationDefTable();
        notification.setId(id);
        notification.setName(name);
        notification.setTemplatePath("/srv/templates/" + name + ".html");
        return notification;
    }

    /**
     * A binding names its notification by id as a string, so "1" points to the notification built
     * with id 1.
     */
    private static NotificationProcActTable binding(String notificationId, String processDefId, String activityDefId) {
        NotificationProcActTable binding = new NotificationProcActTable();
        binding.setNotificationDefId(notificationId);
        binding.setProcessDefId(processDefId);
        binding.setActivityDefId(activityDefId);
        return binding;
    }

    /**
     * Recipients also name their notification by its string id.
     */
    private static NotificationRecipientTable recipient(String notificationId, String type, String value) {
        NotificationRecipientTable recipient = new NotificationRecipientTable();
        recipient.setNotificationDefId(notificationId);
        recipient.setRecipientType(type);
        recipient.setRecipientVal(value);
        return recipient;
    }

    @Test
    void onlyTheNotificationsBoundToTheProcessAreExportedWithTheirActivitiesAndRecipients() {
        // Notification 2 is bound only to "invoice", so exporting "leave" should give notification
        // 1 alone with activities accept and close. Recipient "anna" belongs to notification 2, so
        // only "hr" remains.
        List<ConfigurationDtoProcessNotification> exported = new ConfigurationExportProcessNotifications().exportConfiguration("leave",
                ConfigurationDtoProcessNotificationConverter.convertToDto(List.of(notification(1, "approved"), notification(2, "other"))),
                ConfigurationDtoProcessNotificationActivityConverter.convertToDto(List.of(binding("1", "leave", "accept"),
                        binding("1", "leave", "close"), binding("2", "invoice", "accept"))),
                ConfigurationDtoProcessNotificationRecipientConverter.convertToDto(List.of(recipient("1", "group", "hr"), recipient("2", "user", "anna"))));

        assertEquals(1, exported.size());
        ConfigurationDtoProcessNotification approved = exported.get(0);
        assertEquals("approved", approved.getMetadata().getDisplayValue());
        // The path becomes the placeholder, then processNotificationsTemplates, then the process
        // id "leave", then the file name.
        assertEquals("{plusworkflow.home}/processNotificationsTemplates/leave/approved.html", approved.getTemplatePath().getValue());
        assertEquals(List.of("accept", "close"), approved.getActivities().getList());
        assertEquals(List.of("hr"), approved.getRecipients().getList().stream().map(ConfigurationDtoProcessNotificationRecipient::getRecipientVal).toList());
    }

    /** A notification of two processes keeps, in the first process's export, that process's template path. */
    @Test
    void aNotificationOfTwoProcessesKeepsEachProcesssTemplatePath() {
        ConfigurationExportProcessNotifications export = new ConfigurationExportProcessNotifications();
        List<ConfigurationDtoProcessNotification> all = ConfigurationDtoProcessNotificationConverter.convertToDto(List.of(notification(1, "approved")));
        var bindings = ConfigurationDtoProcessNotificationActivityConverter.convertToDto(List.of(binding("1", "leave", "accept"), binding("1", "invoice", "accept")));

        // Both calls get the same DTO lists, and leave is checked only after the invoice export
        // has run. Its path therefore shows whether the second call changed the first result.
        ConfigurationDtoProcessNotification leave = export.exportConfiguration("leave", all, bindings, List.of()).get(0);
        ConfigurationDtoProcessNotification invoice = export.exportConfiguration("invoice", all, bindings, List.of()).get(0);

        assertEquals("{plusworkflow.home}/processNotificationsTemplates/leave/approved.html", leave.getTemplatePath().getValue());
        assertEquals("{plusworkflow.home}/processNotificationsTemplates/invoice/approved.html", invoice.getTemplatePath().getValue());
    }
}
