package com.talrarex.database.notifications;

/**
 * The process activity that a notification definition is bound to (table pm_nt_procact), in the
 * package where the notification definitions stand now; the fields are those of the older
 * {@link com.talrarex.database.NotificationProcActTable}.
 */
public class NotificationProcActTable extends com.talrarex.database.NotificationProcActTable {
}
