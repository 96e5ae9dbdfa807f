package org.enhydra.shark.api.internal.instancepersistence;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the workflow engine: stores process instances and their variables. */
public interface PersistentManagerInterface {

    ProcessVariablePersistenceInterface createProcessVariable();

    ActivityVariablePersistenceInterface createActivityVariable();

    void persist(ProcessVariablePersistenceInterface variable, boolean isInitialPersistence, SharkTransaction t)
            throws PersistenceException;

    void persist(ActivityVariablePersistenceInterface variable, boolean isInitialPersistence, SharkTransaction t)
            throws PersistenceException;

    List getProcessVariables(String processId, List<String> variableIds, SharkTransaction t) throws PersistenceException;

    List getAllRunningProcesses(SharkTransaction t) throws PersistenceException;
}
