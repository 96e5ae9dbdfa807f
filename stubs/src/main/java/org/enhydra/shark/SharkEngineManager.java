/*
 * Holds the engine's state in memory in one singleton: XPDL documents by package id under versions
 * numbered 1, 2, 3 and so on, a set of closed versions, and the process instances and resources.
 * configure builds the plug-ins by reflection from the *ClassName settings. Where a setting is
 * empty or its class is missing, that plug-in stays null, except the tool agent manager and the
 * XPDL reader, which fall back to built-in ones. Process and activity variables are not stored on
 * their own but are written straight into the context of their process or activity.
 */
package org.enhydra.shark;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.instancepersistence.ActivityVariablePersistenceInterface;
import org.enhydra.shark.api.internal.instancepersistence.PersistenceException;
import org.enhydra.shark.api.internal.instancepersistence.PersistentManagerInterface;
import org.enhydra.shark.api.internal.instancepersistence.ProcessVariablePersistenceInterface;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.enhydra.shark.api.internal.working.ActivityCreationHook;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateDatabaseManager;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.elements.Package;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the workflow engine: the engine's state, kept in memory (the loaded XPDL package
 * versions, the process instances and the resources), and the plug-ins that its settings name
 * (the *ClassName keys: transaction factories, assignment manager, activity creation hook, tool agent
 * manager, lock master, database manager, XPDL reader). Where no plug-in is named, the engine does the work itself.
 */
public class SharkEngineManager implements CallbackUtilities, RepositoryPersistenceManager,
        PersistentManagerInterface, ObjectFactory {

    private static final Logger log = LoggerFactory.getLogger(SharkEngineManager.class);
    private static final SharkEngineManager INSTANCE = new SharkEngineManager();

    private Properties properties = new Properties();
    private TransactionFactory transactionFactory;
    private UserTransactionFactory userTransactionFactory;
    private AssignmentManager assignmentManager;
    private ActivityCreationHook activityCreationHook;
    private ToolAgentManagerImpl toolAgentManager = new ToolAgentManagerImpl();
    private LockMaster lockMaster;
    private HibernateDatabaseManager hibernateDatabaseManager;
    private XMLInterface xmlInterface = new XMLInterfaceForJDK13();

    private final Map<String, TreeMap<Long, String>> repository = new ConcurrentHashMap<>();
    private final Set<String> closed = ConcurrentHashMap.newKeySet();
    final Map<String, WfProcessImpl> processes = new ConcurrentHashMap<>();
    final Map<String, WfResourceImpl> resources = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    public static SharkEngineManager getInstance() {
        return INSTANCE;
    }

    synchronized void configure(Properties settings) throws RootException {
        properties = settings;
        DODS.configure(settings);
        hibernateDatabaseManager = plugIn("DatabaseManagerClassName");
        if (hibernateDatabaseManager != null) {
            hibernateDatabaseManager.configure(this);
        }
        transactionFactory = plugIn("TransactionManagerClassName");
        if (transactionFactory != null) {
            transactionFactory.configure(this);
        }
        userTransactionFactory = plugIn("UserTransactionManagerClassName");
        if (userTransactionFactory != null) {
            userTransactionFactory.configure(this);
        }
        assignmentManager = plugIn("AssignmentManagerClassName");
        if (assignmentManager != null) {
            assignmentManager.configure(this);
        }
        activityCreationHook = plugIn("ActivityCreationHookClassName");
        ToolAgentManagerImpl toolAgents = plugIn("ToolAgentManagerClassName");
        toolAgentManager = toolAgents != null ? toolAgents : new ToolAgentManagerImpl();
        lockMaster = plugIn("LockMasterClassName");
        XMLInterface reader = plugIn("XMLInterfaceClassName");
        xmlInterface = reader != null ? reader : new XMLInterfaceForJDK13();
    }

    @SuppressWarnings("unchecked")
    private <T> T plugIn(String key) throws RootException {
        String className = properties.getProperty(key);
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            return (T) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            log.warn("{} {} is not in the build; the engine does that work itself", key, className);
            return null;
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new RootException("Could not make " + key + " " + className, e);
        }
    }

    Properties getProperties() {
        return properties;
    }

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public UserTransactionFactory getUserTransactionFactory() {
        return userTransactionFactory;
    }

    public AssignmentManager getAssignmentManager() {
        return assignmentManager;
    }

    public ActivityCreationHook getActivityCreationHook() {
        return activityCreationHook;
    }

    public ToolAgentManagerImpl getToolAgentManager() {
        return toolAgentManager;
    }

    public LockMaster getLockMaster() {
        return lockMaster;
    }

    public HibernateDatabaseManager getHibernateDatabaseManager() {
        return hibernateDatabaseManager;
    }

    public XMLInterface getXMLInterface() {
        return xmlInterface;
    }

    public RepositoryPersistenceManager getRepositoryPersistenceManager() {
        return this;
    }

    public PersistentManagerInterface getInstancePersistenceManager() {
        return this;
    }

    public ObjectFactory getObjectFactory() {
        return this;
    }

    // a process's id ends with its package and definition ids, an activity's with its process id and definition id
    String nextId(String prefix) {
        return ids.incrementAndGet() + "_" + prefix;
    }

    // CallbackUtilities: the engine's settings and log, as its plug-ins see them

    @Override
    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    @Override
    public void error(String message) {
        log.error(message);
    }

    // The XPDL repository: the documents of each package id, by version; each new document of an
    // id is its next version

    /** Stores an XPDL document as the next version of its package, unless it is the last one again; returns the version. */
    public String uploadPackage(String xpdl) {
        String packageId = xmlInterface.parseDocument(xpdl, false).getId();
        TreeMap<Long, String> versions = repository.computeIfAbsent(packageId, id -> new TreeMap<>());
        synchronized (versions) {
            if (versions.isEmpty() || !versions.lastEntry().getValue().equals(xpdl)) {
                versions.put(versions.isEmpty() ? 1 : versions.lastKey() + 1, xpdl);
            }
            return String.valueOf(versions.lastKey());
        }
    }

    /** Stores each XPDL file of the folder that EXTERNAL_PACKAGES_REPOSITORY names; the folder is made where it is missing. */
    void scanRepository() throws IOException {
        String folder = properties.getProperty("EXTERNAL_PACKAGES_REPOSITORY");
        if (folder == null) {
            return;
        }
        Files.createDirectories(Paths.get(folder).toAbsolutePath());
        try (Stream<Path> files = Files.list(Paths.get(folder))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xpdl")).sorted()::iterator) {
                uploadPackage(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
    }

    /** Takes a closed version out of the repository's versions; its document stays, so that the same file does not come in again. */
    void closeXPDL(String packageId, String version) {
        closed.add(packageId + "/" + version);
    }

    public String getXPDL(String packageId, String version) {
        TreeMap<Long, String> versions = repository.get(packageId);
        synchronized (versions) {
            return versions.get(Long.valueOf(version));
        }
    }

    /** An open package version; the last one where no version is given. */
    Package getPackage(String packageId, String version) {
        return version == null ? xmlInterface.getPackageById(packageId)
                : xmlInterface.getPackageByIdAndVersion(packageId, version);
    }

    @Override
    public List<String> getExistingXPDLIds(RepositoryTransaction t) {
        List<String> ids = new ArrayList<>();
        repository.keySet().stream().filter(id -> !getXPDLVersions(t, id).isEmpty()).forEach(ids::add);
        return ids;
    }

    @Override
    public List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) {
        List<String> versions = new ArrayList<>();
        TreeMap<Long, String> stored = repository.get(xpdlId);
        if (stored != null) {
            synchronized (stored) {
                stored.keySet().stream().filter(version -> !closed.contains(xpdlId + "/" + version))
                        .forEach(version -> versions.add(String.valueOf(version)));
            }
        }
        return versions;
    }

    // Instance persistence: the processes stay in memory; variables are written into them

    @Override
    public ProcessVariablePersistenceInterface createProcessVariable() {
        return new Variable();
    }

    @Override
    public ActivityVariablePersistenceInterface createActivityVariable() {
        return new Variable();
    }

    @Override
    public void persist(ProcessVariablePersistenceInterface variable, boolean isInitialPersistence, SharkTransaction t)
            throws PersistenceException {
        Variable v = (Variable) variable;
        WfProcessImpl process = processes.get(v.processId);
        if (process == null) {
            throw new PersistenceException("No process " + v.processId);
        }
        process.context().put(v.definitionId, v.value);
    }

    @Override
    public void persist(ActivityVariablePersistenceInterface variable, boolean isInitialPersistence, SharkTransaction t)
            throws PersistenceException {
        Variable v = (Variable) variable;
        for (WfProcessImpl process : processes.values()) {
            WfActivityWrapper activity = process.activity(v.activityId);
            if (activity != null) {
                activity.context().put(v.definitionId, v.value);
                return;
            }
        }
        throw new PersistenceException("No activity " + v.activityId);
    }

    /** The process's variables of those ids, as the process holds them. */
    @Override
    public List getProcessVariables(String processId, List<String> variableIds, SharkTransaction t)
            throws PersistenceException {
        WfProcessImpl process = processes.get(processId);
        if (process == null) {
            throw new PersistenceException("No process " + processId);
        }
        List<Variable> variables = new ArrayList<>();
        for (String variableId : variableIds) {
            if (process.context().containsKey(variableId)) {
                Variable variable = new Variable();
                variable.setProcessId(processId);
                variable.setDefinitionId(variableId);
                variable.setValue(process.context().get(variableId));
                variables.add(variable);
            }
        }
        return variables;
    }

    @Override
    public List getAllRunningProcesses(SharkTransaction t) {
        List<WfProcessImpl> running = new ArrayList<>();
        for (WfProcessImpl process : processes.values()) {
            if (process.currentState().equals("open.running")) {
                running.add(process);
            }
        }
        return running;
    }

    // ObjectFactory

    @Override
    public WfAssignmentInternal createAssignment(SharkTransaction t, WfActivityInternal activity,
            WfResourceInternal resource) throws BaseException {
        return ((WfActivityWrapper) activity).addAssignment((WfResourceImpl) resource);
    }

    @Override
    public WfResourceInternal createResource(SharkTransaction t, String username) throws BaseException {
        WfResourceImpl resource = resources.get(username);
        return resource != null ? resource : new WfResourceImpl(t, username);
    }

    /** A process or activity variable, written into its owner by persist. */
    private static class Variable implements ProcessVariablePersistenceInterface, ActivityVariablePersistenceInterface {

        private String processId;
        private String activityId;
        private String definitionId;
        private Object value;

        @Override
        public void setProcessId(String processId) {
            this.processId = processId;
        }

        @Override
        public void setActivityId(String activityId) {
            this.activityId = activityId;
        }

        @Override
        public void setDefinitionId(String definitionId) {
            this.definitionId = definitionId;
        }

        @Override
        public void setValue(Object value) {
            this.value = value;
        }
    }
}
