package org.enhydra.shark.instancepersistence.data;

import com.lutris.appserver.server.sql.ObjectId;
import com.lutris.dods.builder.generator.query.DataObjectException;

/** Stand-in for the workflow engine: the stored row of a process instance, with its object id and version. */
public class ProcessDO {

    private final ObjectId objectId;
    private final String id;
    private int version;

    public ProcessDO(ObjectId objectId, String id) {
        this.objectId = objectId;
        this.id = id;
    }

    public ObjectId get_OId() {
        return objectId;
    }

    public String getId() throws DataObjectException {
        return id;
    }

    public int getVersion() {
        return version;
    }

    /** Called on each change of the stored process. */
    protected void touch() {
        version++;
    }
}
