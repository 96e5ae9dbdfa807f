package org.enhydra.shark.api.internal.repositorypersistence;

import java.util.List;

import org.enhydra.shark.api.RepositoryTransaction;

/** Stand-in for the workflow engine: stores the uploaded XPDL packages by id and version. */
public interface RepositoryPersistenceManager {

    List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException;

    List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException;
}
