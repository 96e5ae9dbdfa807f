package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the workflow engine: PackageInUse. */
public class PackageInUse extends Exception {

    public PackageInUse() {
    }

    public PackageInUse(String message) {
        super(message);
    }

    public PackageInUse(Throwable cause) {
        super(cause);
    }

    public PackageInUse(String message, Throwable cause) {
        super(message, cause);
    }
}
