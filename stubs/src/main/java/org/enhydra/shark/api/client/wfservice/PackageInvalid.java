package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the workflow engine: PackageInvalid. */
public class PackageInvalid extends Exception {

    public PackageInvalid() {
    }

    public PackageInvalid(String message) {
        super(message);
    }

    public PackageInvalid(Throwable cause) {
        super(cause);
    }

    public PackageInvalid(String message, Throwable cause) {
        super(message, cause);
    }
}
