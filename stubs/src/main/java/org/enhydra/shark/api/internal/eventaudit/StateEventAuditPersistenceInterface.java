package org.enhydra.shark.api.internal.eventaudit;

/** Stand-in for the workflow engine: the record of a change of process or activity state. */
public interface StateEventAuditPersistenceInterface {

    void setOldState(String oldState);

    String getOldState();

    void setNewState(String newState);

    String getNewState();
}
