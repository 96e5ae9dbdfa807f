package org.enhydra.shark.api.internal.instancepersistence;

/** Stand-in for the workflow engine: the stored form of a process variable. */
public interface ProcessVariablePersistenceInterface {

    void setProcessId(String processId);

    void setDefinitionId(String definitionId);

    void setValue(Object value);
}
