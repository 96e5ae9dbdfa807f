package com.talrarex.database.notifications;

/**
 * A recipient of a notification definition (table pm_nt_recipient), in the package where the
 * notification definitions stand now; the fields are those of the older
 * {@link com.talrarex.database.NotificationRecipientTable}.
 */
public class NotificationRecipientTable extends com.talrarex.database.NotificationRecipientTable {
}
