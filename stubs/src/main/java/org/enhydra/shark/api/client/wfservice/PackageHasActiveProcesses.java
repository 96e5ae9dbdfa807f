package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the workflow engine: PackageHasActiveProcesses. */
public class PackageHasActiveProcesses extends Exception {

    public PackageHasActiveProcesses() {
    }

    public PackageHasActiveProcesses(String message) {
        super(message);
    }

    public PackageHasActiveProcesses(Throwable cause) {
        super(cause);
    }

    public PackageHasActiveProcesses(String message, Throwable cause) {
        super(message, cause);
    }
}
