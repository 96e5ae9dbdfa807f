package com.valdador.pwfl.administration.processHeaderField;

/**
 * A detail of a process that its header may show. The details that the process search knows by a
 * field of its own are supported; the others are not offered.
 */
public enum ProcessHeaderFieldType {
    PROCESS_ID(true),
    PROCESS_DEF_ID(true),
    PACKAGE_ID(false),
    PACKAGE_VERSION(false),
    NAME(true),
    DESCRIPTION(true),
    INITIATOR(true),
    STATE(true),
    CREATED_DATE(true),
    STARTED_DATE(false),
    END_DATE(true),
    DEADLINE_DATE(true);

    private final boolean supported;

    ProcessHeaderFieldType(boolean supported) {
        this.supported = supported;
    }

    public boolean isSupported() {
        return supported;
    }
}
