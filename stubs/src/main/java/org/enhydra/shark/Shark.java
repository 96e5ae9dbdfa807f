package org.enhydra.shark;

import java.util.Properties;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.internal.processlocking.LockMaster;

/**
 * Stand-in for the workflow engine: its entry point. configure reads the engine's settings, makes
 * the plug-ins they name, enrols the default administrator and opens the XPDL packages of the
 * repository folder; getInstance hands out the engine.
 */
public class Shark {

    private static final Shark INSTANCE = new Shark();

    /**
     * Nothing here stops a second call from running the whole setup again, whereas the engine's
     * own configure does its work only on the first call and ignores later ones.
     */
    public static synchronized void configure(Properties settings) {
        SharkEngineManager engine = SharkEngineManager.getInstance();
        try {
            engine.configure(settings);
            SharkAdmin.getInstance().enrolAdministrator(settings);
            engine.scanRepository();
            engine.getXMLInterface().synchronizePackages(null);
        } catch (Exception e) {
            throw new IllegalStateException("Could not configure the workflow engine", e);
        }
    }

    public static Shark getInstance() {
        return INSTANCE;
    }

    public Properties getProperties() {
        return SharkEngineManager.getInstance().getProperties();
    }

    public AdminInterface getAdminInterface() {
        return SharkAdmin.getInstance();
    }

    public SharkConnection getSharkConnection() {
        return new SharkConnectionImpl();
    }

    public SharkTransaction createTransaction() throws TransactionException {
        SharkEngineManager engine = SharkEngineManager.getInstance();
        return engine.getTransactionFactory() != null ? engine.getTransactionFactory().createTransaction()
                : new SharkTransactionImpl();
    }

    public UserTransaction createUserTransaction() throws TransactionException {
        SharkEngineManager engine = SharkEngineManager.getInstance();
        return engine.getUserTransactionFactory() != null ? engine.getUserTransactionFactory().createTransaction()
                : new SharkTransactionImpl();
    }

    /** Frees the processes that the transaction locked. */
    public void unlockProcesses(SharkTransaction t) throws TransactionException {
        LockMaster lockMaster = SharkEngineManager.getInstance().getLockMaster();
        try {
            if (lockMaster != null) {
                lockMaster.unlock(t);
            }
        } catch (TransactionException e) {
            throw e;
        } catch (RootException e) {
            throw new TransactionException("Could not unlock the processes of the transaction", e);
        }
    }

    public void emptyCaches(SharkTransaction t) throws RootException {
        SharkAdmin.getInstance().clearProcessCache();
        SharkAdmin.getInstance().clearResourceCache();
    }
}
