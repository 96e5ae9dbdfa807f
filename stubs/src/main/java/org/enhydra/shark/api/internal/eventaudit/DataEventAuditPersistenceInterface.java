package org.enhydra.shark.api.internal.eventaudit;

import java.util.Map;

/** Stand-in for the workflow engine: the record of a change of process or activity variables. */
public interface DataEventAuditPersistenceInterface {

    void setOldData(Map oldData);

    Map getOldData();

    void setNewData(Map newData);

    Map getNewData();
}
