package org.enhydra.shark.instancepersistence.data;

import com.lutris.appserver.server.sql.ObjectId;
import com.lutris.dods.builder.generator.query.DataObjectException;

/** Stand-in for the workflow engine: the stored row of an activity instance, with its object id and version. */
public class ActivityDO {

    private final ObjectId objectId;
    private final String id;
    private final String processId;
    private int version;

    public ActivityDO(ObjectId objectId, String id, String processId) {
        this.objectId = objectId;
        this.id = id;
        this.processId = processId;
    }

    public ObjectId get_OId() {
        return objectId;
    }

    public String getId() throws DataObjectException {
        return id;
    }

    public String getProcessId() throws DataObjectException {
        return processId;
    }

    public int getVersion() {
        return version;
    }

    /** Called on each change of the stored activity. */
    protected void touch() {
        version++;
    }
}
