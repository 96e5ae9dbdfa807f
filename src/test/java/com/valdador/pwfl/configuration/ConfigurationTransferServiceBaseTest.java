/*
 * Runs the pruning in ConfigurationTransferServiceBase on configurations built in memory, with no
 * database or Spring context. Each test instantiates the base as an empty anonymous subclass, so
 * only the base's own methods run. The first test goes through removeUnnecessaryElements and
 * checks the kept nodes, the sections that become null and the warnings it returns. The other two
 * call cleanConfig directly and check that a reference from a kept node to a removed one is
 * dropped whichever section is cleaned first. Null entries in the lists are mixed in to check that
 * the cleaning skips them.
 */
package com.valdador.pwfl.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The pruning of a configuration to what the user selected, which the export and import services
 * run before they validate it.
 */
class ConfigurationTransferServiceBaseTest {

    /**
     * Sets the value and the display value to the same text, so a warning reads the same whichever
     * of the two the pruning reports.
     */
    private static ConfigurationDtoProcessNotificationRecipient recipient(String type, String value) {
        ConfigurationDtoProcessNotificationRecipient recipient = new ConfigurationDtoProcessNotificationRecipient();
        recipient.setRecipientType(type);
        recipient.setRecipientVal(value);
        recipient.getMetadata().setDisplayValue(value);
        return recipient;
    }

    @Test
    void keepsOnlySelectedNodesAndWhatTheyStillReach() {
        ConfigurationDtoRoot config = new ConfigurationDtoRoot();
        ConfigurationDtoGroup dropped = new ConfigurationDtoGroup("dropped");
        // An unselected group, which a notification recipient below also names.
        dropped.getMetadata().setSelected(false);
        config.getGroups().getList().add(dropped);
        ConfigurationDtoUser anna = new ConfigurationDtoUser("anna");
        anna.getUserGroups().getList().add(new ConfigurationDtoGroup("kept"));
        // The user's only group reference is unselected, so after pruning the user holds no groups
        // and the list is expected to become null.
        anna.getUserGroups().getList().get(0).getMetadata().setSelected(false);
        ConfigurationDtoUser bob = new ConfigurationDtoUser("bob");
        // An unselected user, dropped from the users and from the recipients that name it.
        bob.getMetadata().setSelected(false);
        config.getUsers().getList().addAll(List.of(anna, bob));

        ConfigurationDtoProcess process = new ConfigurationDtoProcess("proc_1");
        ConfigurationDtoProcessNotification notification = new ConfigurationDtoProcessNotification();
        // Five recipients: a kept user, an unselected user, an unselected group, a position that
        // the configuration holds no structure for, and an expression. Only the kept user and the
        // expression are expected to stay.
        notification.getRecipients().getList().addAll(List.of(recipient("user", "anna"), recipient("user", "bob"),
                recipient("group", "dropped"), recipient("position", "P1"), recipient("expression", "x")));
        process.getNotifications().getList().add(notification);
        config.getWorkflow().getProcesses().getList().add(process);

        // The returned list holds one warning for each recipient dropped from a kept notification.
        List<String> warnings = new ConfigurationTransferServiceBase() {
        }.removeUnnecessaryElements(config);

        // The unselected user goes, and the emptied groups, structure and archive sections are
        // expected to be null.
        assertEquals(List.of("anna"), config.getUsers().getList().stream().map(ConfigurationDtoUser::getUserName).collect(Collectors.toList()));
        assertNull(anna.getUserGroups());
        assertNull(config.getGroups());
        assertNull(config.getStructure());
        assertNull(config.getArchive());
        assertEquals(List.of("anna", "x"), notification.getRecipients().getList().stream()
                .map(ConfigurationDtoProcessNotificationRecipient::getRecipientVal).collect(Collectors.toList()));
        // Each warning is the recipients' path, a colon and the dropped value, in recipient order.
        // For example, the unselected user gives "/workflow/processes/notifications/recipients:
        // bob".
        assertEquals(List.of("bob", "dropped", "P1").stream().map(value -> "/workflow/processes/notifications/recipients: " + value)
                .collect(Collectors.toList()), warnings);
    }

    /** A group's right stays only for a user that is kept, though the groups are cleaned before the users. */
    @Test
    void aGroupKeepsOnlyTheRightsOfKeptUsers() {
        ConfigurationDtoRoot config = new ConfigurationDtoRoot();
        ConfigurationDtoGroup clerks = new ConfigurationDtoGroup("clerks");
        // Each right uses a user name as its resource id, and both get the same read level, so
        // only the user's fate decides which right stays.
        for (String user : List.of("anna", "bob")) {
            ConfigurationDtoRight right = new ConfigurationDtoRight();
            right.setResourceId(user);
            right.setLevel("system.archive.read");
            clerks.getRights().getList().add(right);
        }
        config.getGroups().getList().add(clerks);
        ConfigurationDtoUser bob = new ConfigurationDtoUser("bob");
        bob.getMetadata().setSelected(false);
        // The null entry must be skipped without failing, and the last user is unselected, so only
        // the middle user's right should remain.
        config.getUsers().getList().addAll(Arrays.asList(null, new ConfigurationDtoUser("anna"), bob));

        new ConfigurationTransferServiceBase() {
        }.cleanConfig(config);

        assertEquals(List.of("anna"), clerks.getRights().getList().stream().map(ConfigurationDtoRight::getResourceId).collect(Collectors.toList()));
    }

    /** A user's document view of a class left out of the archive goes, though the archive is cleaned after the users. */
    @Test
    void aUsersDocumentViewOfAnUnselectedClassIsRemoved() {
        ConfigurationDtoRoot config = new ConfigurationDtoRoot();
        ConfigurationDtoDocumentClass invoices = new ConfigurationDtoDocumentClass("Invoices");
        // The class is unselected and is followed by a null entry, which the cleaning must
        // tolerate.
        invoices.getMetadata().setSelected(false);
        config.getArchive().getDocClasses().getList().addAll(Arrays.asList(invoices, null));
        ConfigurationDtoDocumentView view = new ConfigurationDtoDocumentView();
        // The view names its class only by name, so the match against the archive's classes is
        // made by that name.
        view.setDocClass("Invoices");
        ConfigurationDtoUser anna = new ConfigurationDtoUser("anna");
        anna.getDocumentViews().getList().add(view);
        config.getUsers().getList().add(anna);

        new ConfigurationTransferServiceBase() {
        }.cleanConfig(config);

        // The view list is expected to be emptied but not set to null, unlike the emptied sections
        // in the first test.
        assertEquals(List.of(), anna.getDocumentViews().getList());
    }
}
