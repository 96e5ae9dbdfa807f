/*
 * Keeps the connected user's name in one field: connect sets it only after the engine's
 * authenticate check passes, disconnect clears it, and the other methods throw NotConnected while
 * it is null.
 */
package org.enhydra.shark;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/** Stand-in for the workflow engine: a user's connection, which creates processes on the user's behalf. */
public class SharkConnectionImpl implements SharkConnection {

    private String username;

    public SharkConnectionImpl() {
    }

    /** A connection already made as the given user. */
    public SharkConnectionImpl(SharkTransaction t, UserTransaction ut, String username) {
        this.username = username;
    }

    @Override
    public void connect(SharkTransaction t, String userId, String password, String engineName, String scope)
            throws ConnectFailed {
        if (!SharkAdmin.getInstance().authenticate(userId, password)) {
            throw new ConnectFailed("User " + userId + " could not connect");
        }
        username = userId;
    }

    @Override
    public void disconnect(SharkTransaction t) throws NotConnected {
        getUsername();
        username = null;
    }

    private String getUsername() throws NotConnected {
        if (username == null) {
            throw new NotConnected("The connection is not connected");
        }
        return username;
    }

    @Override
    public WfResource getResourceObject(SharkTransaction t) throws BaseException, NotConnected {
        return SharkEngineManager.getInstance().createResource(t, getUsername());
    }

    /** A new, not yet started process of the last open version of the package. */
    @Override
    public WfProcess createProcess(SharkTransaction t, String packageId, String processDefinitionId)
            throws BaseException, NotConnected {
        String requester = getUsername();
        Package pkg = SharkEngineManager.getInstance().getPackage(packageId, null);
        WorkflowProcess definition = pkg == null ? null : pkg.getWorkflowProcess(processDefinitionId);
        if (definition == null) {
            throw new BaseException("No process definition " + processDefinitionId + " in package " + packageId);
        }
        return new WfProcessImpl(definition, null, requester);
    }
}
