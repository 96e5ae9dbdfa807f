/*
 * Checks the user at connect against the user rows that SharkAdmin keeps, and serves processes,
 * activities and assignments through SharkUtilities. The transaction passed to connect and
 * disconnect goes unused here, whereas the engine runs such calls within that transaction.
 */
package org.enhydra.shark;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.Activity;

/** Stand-in for the workflow engine: drives the engine's processes for the user it is connected as. */
public class ExecutionAdmin implements ExecutionAdministration {

    private String username;

    public ExecutionAdmin() {
    }

    /** An administration already connected as the given user. */
    public ExecutionAdmin(SharkTransaction t, UserTransaction ut, String username) {
        this.username = username;
    }

    private void checkConnected() throws NotConnected {
        if (username == null) {
            throw new NotConnected("The execution administration is not connected");
        }
    }

    @Override
    public void connect(String userId, String password, String engineName, String scope) throws ConnectFailed {
        if (!SharkAdmin.getInstance().authenticate(userId, password)) {
            throw new ConnectFailed("User " + userId + " could not connect");
        }
        username = userId;
    }

    @Override
    public void connect(SharkTransaction t, String userId, String password, String engineName, String scope)
            throws ConnectFailed {
        connect(userId, password, engineName, scope);
    }

    @Override
    public void disconnect() throws NotConnected {
        checkConnected();
        username = null;
    }

    @Override
    public void disconnect(SharkTransaction t) throws NotConnected {
        disconnect();
    }

    @Override
    public WfProcess getProcess(String processId) throws BaseException, NotConnected {
        return getProcess(null, processId);
    }

    @Override
    public WfProcess getProcess(SharkTransaction t, String processId) throws BaseException, NotConnected {
        checkConnected();
        return SharkUtilities.getProcess(t, processId);
    }

    @Override
    public WfActivity getActivity(SharkTransaction t, String processId, String activityId) throws BaseException, NotConnected {
        checkConnected();
        return SharkUtilities.getActivity(t, processId, activityId);
    }

    @Override
    public WfAssignment getAssignment(SharkTransaction t, String processId, String activityId, String username)
            throws BaseException, NotConnected {
        checkConnected();
        return SharkUtilities.getAssignment(t, processId, activityId, username);
    }

    @Override
    public WfResource getResource(SharkTransaction t, String username) throws BaseException, NotConnected {
        checkConnected();
        return SharkEngineManager.getInstance().createResource(t, username);
    }

    @Override
    public void deleteClosedProcess(String processId) throws BaseException, NotConnected {
        checkConnected();
        WfProcess process = SharkUtilities.getProcess(null, processId);
        if (process.state().startsWith("open")) {
            throw new BaseException("Process " + processId + " is not closed");
        }
        SharkEngineManager.getInstance().processes.remove(processId);
        InstanceTables.delete(processId);
    }

    @Override
    public String startActivity(SharkTransaction t, String processId, String blockActivityId,
            String activityDefinitionId) throws BaseException, NotConnected {
        return startActivity(t, processId, blockActivityId, activityDefinitionId, null);
    }

    /** Starts another activity of the given definition in a running process; returns its id. */
    @Override
    public String startActivity(SharkTransaction t, String processId, String blockActivityId,
            String activityDefinitionId, String username) throws BaseException, NotConnected {
        checkConnected();
        WfProcessImpl process = (WfProcessImpl) SharkUtilities.getProcess(t, processId);
        Activity definition = process.definition().getActivity(activityDefinitionId);
        if (definition == null || !process.state().equals("open.running")) {
            throw new BaseException("Activity " + activityDefinitionId + " can not start in process " + processId);
        }
        return process.startActivity(t, definition, blockActivityId, username).key(t);
    }
}
