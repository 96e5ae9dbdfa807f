package org.enhydra.shark.xpdl;

import java.util.Collection;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.xpdl.elements.Package;

/** Stand-in for the workflow engine: reads XPDL documents and keeps the package versions that are open. */
public interface XMLInterface {

    Package parseDocument(String toParse, boolean isFile);

    boolean synchronizePackages(RepositoryTransaction t);

    boolean isPackageOpened(String packageId);

    Collection<String> getAllPackageIds();

    Collection<String> getAllPackageVersions(String packageId);

    Package getPackageById(String packageId);

    Package getPackageByIdAndVersion(String packageId, String version);

    Package closePackageVersion(String packageId, String version);
}
