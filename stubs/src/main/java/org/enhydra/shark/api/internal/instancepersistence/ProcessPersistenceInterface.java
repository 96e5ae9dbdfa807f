package org.enhydra.shark.api.internal.instancepersistence;

/** Stand-in for the workflow engine: the stored form of a process instance. */
public interface ProcessPersistenceInterface {

    String getId();
}
