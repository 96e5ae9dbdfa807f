package com.valdador.pwfl.maintenance;

/**
 * Whether the system runs for maintenance, when the scheduled tasks wait: the system property
 * plusworkflow.maintenance set to true.
 */
public final class MaintenanceMode {

    private MaintenanceMode() {
    }

    public static boolean isActive() {
        return Boolean.getBoolean("plusworkflow.maintenance");
    }
}
