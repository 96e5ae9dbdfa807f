package org.enhydra.shark.plusworkflow.databasemanager.oid;

/** Stand-in for the workflow engine: ObjectIdAllocatorException. */
public class ObjectIdAllocatorException extends Exception {

    public ObjectIdAllocatorException() {
    }

    public ObjectIdAllocatorException(String message) {
        super(message);
    }

    public ObjectIdAllocatorException(Throwable cause) {
        super(cause);
    }

    public ObjectIdAllocatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
