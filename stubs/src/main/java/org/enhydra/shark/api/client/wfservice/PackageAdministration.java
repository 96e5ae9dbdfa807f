package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: opens, lists and closes the loaded XPDL packages. */
public interface PackageAdministration {

    void connect(String userId) throws BaseException;

    String[] getOpenedPackageIds() throws BaseException;

    boolean isPackageOpened(String packageId) throws BaseException;

    String getCurrentPackageVersion(String packageId) throws BaseException;

    void closePackage(String packageId, String version)
            throws BaseException, PackageInUse, PackageHasActiveProcesses;

    void refreshXPDLCache() throws BaseException;
}
