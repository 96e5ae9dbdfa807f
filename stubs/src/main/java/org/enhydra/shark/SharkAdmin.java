/*
 * One instance serves as every administration except the execution one, which is a new,
 * unconnected ExecutionAdmin on each request. Every method that takes a UserTransaction ignores it
 * and does the same work as its plain variant, whereas the engine carries such work within the
 * given transaction.
 */
package org.enhydra.shark;

import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.CacheAdministration;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.utilities.MiscUtilities;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Stand-in for the workflow engine: its administrations. Users, groups and their members are the
 * program's tables usertable, grouptable and usergrouptable, in the engine's database (where the
 * settings name none, in an in-memory database of its own); packages are those the XPDL reader
 * holds open; the facts about processes and activities are read from the engine's instances.
 */
public class SharkAdmin implements AdminInterface, AdminMisc, UserGroupAdministration, PackageAdministration,
        ParticipantMappingAdministration, CacheAdministration {

    private static final SharkAdmin INSTANCE = new SharkAdmin();

    private DatabaseManager memory;

    static SharkAdmin getInstance() {
        return INSTANCE;
    }

    /** Enrols the user that DEFAULT_ADMINISTRATOR_USERNAME and _PASSWORD name, where it is not enrolled yet. */
    void enrolAdministrator(Properties settings) throws BaseException {
        String username = settings.getProperty("DEFAULT_ADMINISTRATOR_USERNAME");
        if (username != null && !doesUserExist(username)) {
            createUser(null, username, settings.getProperty("DEFAULT_ADMINISTRATOR_PASSWORD", ""), "", username, "");
        }
    }

    /** Whether the user is enrolled and the password is the one it was given (any, where it was given none). */
    boolean authenticate(String username, String password) {
        String[] user;
        try {
            user = row(username);
        } catch (BaseException e) {
            throw new IllegalStateException(e);
        }
        return user != null && (user[0] == null || user[0].isEmpty() || user[0].equals(digest(String.valueOf(password))));
    }

    private static String digest(String password) {
        try {
            return MiscUtilities.passwordDigest(password);
        } catch (RootException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ExecutionAdministration getExecutionAdministration() {
        return new ExecutionAdmin();
    }

    @Override
    public UserGroupAdministration getUserGroupAdministration() {
        return this;
    }

    @Override
    public PackageAdministration getPackageAdministration() {
        return this;
    }

    @Override
    public ParticipantMappingAdministration getParticipantMappingAdministration() {
        return this;
    }

    @Override
    public AdminMisc getAdminMisc() {
        return this;
    }

    @Override
    public CacheAdministration getCacheAdministration() {
        return this;
    }

    /** The database of the users' tables: the engine's, else, where the settings name none, an in-memory one of the engine's own. */
    private synchronized DatabaseManager database() throws SQLException {
        if (InstanceTables.configured()) {
            return DODS.getDatabaseManager();
        }
        if (memory == null) {
            Properties settings = new Properties();
            settings.setProperty("DatabaseManager.DB.sharkdb.Connection.Url", "jdbc:h2:mem:sharkusers;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
            DatabaseManager database = new DatabaseManager(settings);
            DBConnection connection = database.allocateConnection();
            try (PreparedStatement statement = connection.prepareStatement("CREATE SEQUENCE usertable_seq; CREATE SEQUENCE grouptable_seq;"
                    + "CREATE TABLE usertable (objectid bigint PRIMARY KEY, userid varchar(255) NOT NULL UNIQUE, passwd varchar(255), "
                    + "firstname varchar(255), lastname varchar(255), email varchar(255));"
                    + "CREATE TABLE grouptable (objectid bigint PRIMARY KEY, groupid varchar(255) NOT NULL UNIQUE, description varchar(1024));"
                    + "CREATE TABLE usergrouptable (userid bigint NOT NULL, groupid bigint NOT NULL, PRIMARY KEY (userid, groupid))")) {
                statement.execute();
                connection.commit();
            } finally {
                connection.release();
            }
            memory = database;
        }
        return memory;
    }

    private interface Rows<T> {
        T read(ResultSet rows) throws SQLException;
    }

    private interface Work<T> {
        T run(PreparedStatement statement) throws SQLException;
    }

    /** Runs a statement on the users' tables and commits it. */
    private <T> T run(Work<T> work, String sql, Object... values) throws BaseException {
        try {
            DBConnection connection = database().allocateConnection();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                T result = work.run(statement);
                // Each statement commits at once on a connection of its own, so a rollback of the
                // caller's transaction cannot undo it; in the engine such work joins that
                // transaction.
                connection.commit();
                return result;
            } finally {
                try {
                    connection.reset();
                } finally {
                    connection.release();
                }
            }
        } catch (SQLException e) {
            throw new BaseException(e);
        }
    }

    private <T> T sql(Rows<T> reader, String sql, Object... values) throws BaseException {
        return run(statement -> {
            try (ResultSet rows = statement.executeQuery()) {
                return reader.read(rows);
            }
        }, sql, values);
    }

    private int update(String sql, Object... values) throws BaseException {
        return run(PreparedStatement::executeUpdate, sql, values);
    }

    /** The first column of the rows. */
    private String[] names(String sql, Object... values) throws BaseException {
        return sql(rows -> {
            List<String> names = new ArrayList<>();
            while (rows.next()) {
                names.add(rows.getString(1));
            }
            return names.toArray(new String[0]);
        }, sql, values);
    }

    // UserGroupAdministration over the program's tables: usertable, grouptable and usergrouptable

    /** The user's row of usertable, [password digest, first name, last name, e-mail]; null where it has none. */
    private String[] row(String username) throws BaseException {
        return sql(rows -> rows.next() ? new String[] {rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4)} : null,
                "SELECT passwd, firstname, lastname, email FROM usertable WHERE userid = ?", username);
    }

    private String[] user(String username) throws BaseException {
        String[] user = row(username);
        if (user == null) {
            throw new BaseException("No user " + username);
        }
        return user;
    }

    @Override
    public String[] getAllUsers() throws BaseException {
        return names("SELECT userid FROM usertable ORDER BY userid");
    }

    @Override
    public String[] getAllUsers(String groupName) throws BaseException {
        return names("SELECT u.userid FROM usertable u JOIN usergrouptable ug ON ug.userid = u.objectid "
                + "JOIN grouptable g ON g.objectid = ug.groupid WHERE g.groupid = ? ORDER BY u.userid", groupName);
    }

    @Override
    public String[] getAllGroupnames() throws BaseException {
        return names("SELECT groupid FROM grouptable ORDER BY groupid");
    }

    /** None: the program's tables hold no group within a group. */
    @Override
    public String[] getAllSubgroups(String groupName) throws BaseException {
        group(groupName);
        return new String[0];
    }

    @Override
    public String getGroupDescription(String groupName) throws BaseException {
        return group(groupName);
    }

    private String group(String groupName) throws BaseException {
        String[] description = sql(rows -> rows.next() ? new String[] {rows.getString(1)} : null,
                "SELECT description FROM grouptable WHERE groupid = ?", groupName);
        if (description == null) {
            throw new BaseException("No group " + groupName);
        }
        return description[0] == null ? "" : description[0];
    }

    @Override
    public void createGroup(String groupName, String description) throws BaseException {
        update("INSERT INTO grouptable (objectid, groupid, description) SELECT nextval('grouptable_seq'), ?, ? "
                + "WHERE NOT EXISTS (SELECT 1 FROM grouptable WHERE groupid = ?)", groupName, description == null ? "" : description, groupName);
    }

    @Override
    public void createGroup(UserTransaction t, String groupName, String description) throws BaseException {
        createGroup(groupName, description);
    }

    @Override
    public void updateGroup(UserTransaction t, String groupName, String description) throws BaseException {
        group(groupName);
        update("UPDATE grouptable SET description = ? WHERE groupid = ?", description == null ? "" : description, groupName);
    }

    @Override
    public void removeGroup(UserTransaction t, String groupName) throws BaseException {
        group(groupName);
        update("DELETE FROM usergrouptable WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid = ?)", groupName);
        update("DELETE FROM grouptable WHERE groupid = ?", groupName);
    }

    @Override
    public boolean doesGroupExist(String groupName) throws BaseException {
        return groupName != null && names("SELECT groupid FROM grouptable WHERE groupid = ?", groupName).length > 0;
    }

    @Override
    public boolean doesGroupExist(UserTransaction t, String groupName) throws BaseException {
        return doesGroupExist(groupName);
    }

    /** A user already in usertable keeps his row and password, and takes the names and e-mail given. */
    @Override
    public void createUser(String groupName, String username, String password, String firstName, String lastName,
            String email) throws BaseException {
        update("INSERT INTO usertable (objectid, userid, passwd) SELECT nextval('usertable_seq'), ?, ? "
                + "WHERE NOT EXISTS (SELECT 1 FROM usertable WHERE userid = ?)", username,
                password == null || password.isEmpty() ? null : digest(password), username);
        updateUser(username, firstName, lastName, email);
        if (groupName != null) {
            if (!doesGroupExist(groupName)) {
                createGroup(groupName, groupName);
            }
            addUserToGroup(groupName, username);
        }
    }

    @Override
    public void createUser(UserTransaction t, String groupName, String username, String password, String firstName,
            String lastName, String email) throws BaseException {
        createUser(groupName, username, password, firstName, lastName, email);
    }

    @Override
    public void updateUser(String username, String firstName, String lastName, String email) throws BaseException {
        if (update("UPDATE usertable SET firstname = ?, lastname = ?, email = ? WHERE userid = ?", firstName, lastName, email, username) == 0) {
            throw new BaseException("No user " + username);
        }
    }

    @Override
    public void setPassword(String username, String password) throws BaseException {
        if (update("UPDATE usertable SET passwd = ? WHERE userid = ?", password.isEmpty() ? null : digest(password), username) == 0) {
            throw new BaseException("No user " + username);
        }
    }

    @Override
    public boolean doesUserExist(String username) throws BaseException {
        return username != null && row(username) != null;
    }

    @Override
    public boolean doesUserExist(UserTransaction t, String username) throws BaseException {
        return doesUserExist(username);
    }

    @Override
    public void addUserToGroup(String groupName, String username) throws BaseException {
        group(groupName);
        user(username);
        update("INSERT INTO usergrouptable (userid, groupid) SELECT u.objectid, g.objectid FROM usertable u, grouptable g "
                + "WHERE u.userid = ? AND g.groupid = ? AND NOT EXISTS (SELECT 1 FROM usergrouptable ug "
                + "WHERE ug.userid = u.objectid AND ug.groupid = g.objectid)", username, groupName);
    }

    @Override
    public void addUserToGroup(UserTransaction t, String groupName, String username) throws BaseException {
        addUserToGroup(groupName, username);
    }

    @Override
    public void removeUserFromGroup(String groupName, String username) throws BaseException {
        group(groupName);
        update("DELETE FROM usergrouptable WHERE userid IN (SELECT objectid FROM usertable WHERE userid = ?) "
                + "AND groupid IN (SELECT objectid FROM grouptable WHERE groupid = ?)", username, groupName);
    }

    @Override
    public void removeUserFromGroup(UserTransaction t, String groupName, String username) throws BaseException {
        removeUserFromGroup(groupName, username);
    }

    @Override
    public boolean doesUserBelongToGroup(String groupName, String username) throws BaseException {
        return List.of(getAllUsers(groupName)).contains(username);
    }

    @Override
    public boolean doesUserBelongToGroup(UserTransaction t, String groupName, String username) throws BaseException {
        return doesUserBelongToGroup(groupName, username);
    }

    @Override
    public String getUserFirstName(String username) throws BaseException {
        return user(username)[1];
    }

    @Override
    public String getUserLastName(String username) throws BaseException {
        return user(username)[2];
    }

    @Override
    public String getUserRealName(UserTransaction t, String username) throws BaseException {
        String[] user = user(username);
        return ((user[1] == null ? "" : user[1]) + " " + (user[2] == null ? "" : user[2])).trim();
    }

    @Override
    public String getUserEMailAddress(String username) throws BaseException {
        return user(username)[3];
    }

    // PackageAdministration: the packages that the XPDL reader holds open

    @Override
    public void connect(String userId) throws BaseException {
        user(userId);
    }

    private XMLInterface packages() {
        return SharkEngineManager.getInstance().getXMLInterface();
    }

    @Override
    public String[] getOpenedPackageIds() {
        return packages().getAllPackageIds().toArray(new String[0]);
    }

    @Override
    public boolean isPackageOpened(String packageId) {
        return packages().isPackageOpened(packageId);
    }

    @Override
    public String getCurrentPackageVersion(String packageId) throws BaseException {
        Package pkg = packages().getPackageById(packageId);
        if (pkg == null) {
            throw new BaseException("Package " + packageId + " is not open");
        }
        return pkg.getInternalVersion();
    }

    /** Closes a package version that no process uses; PackageHasActiveProcesses where an open one does, PackageInUse where a closed one does. */
    @Override
    public void closePackage(String packageId, String version) throws BaseException, PackageInUse,
            PackageHasActiveProcesses {
        for (WfProcessImpl process : SharkEngineManager.getInstance().processes.values()) {
            if (process.package_id(null).equals(packageId) && process.manager_version(null).equals(version)) {
                if (process.state().startsWith("open")) {
                    throw new PackageHasActiveProcesses("Process " + process.getId() + " of package " + packageId
                            + " version " + version + " is open");
                }
                throw new PackageInUse("Process " + process.getId() + " uses package " + packageId + " version " + version);
            }
        }
        if (packages().closePackageVersion(packageId, version) == null) {
            throw new BaseException("Package " + packageId + " version " + version + " is not open");
        }
        SharkEngineManager.getInstance().closeXPDL(packageId, version);
    }

    /** Reads the repository folder anew and opens the package versions that came in. */
    @Override
    public void refreshXPDLCache() throws BaseException {
        try {
            SharkEngineManager.getInstance().scanRepository();
        } catch (Exception e) {
            throw new BaseException(e);
        }
        packages().synchronizePackages(null);
    }

    // ParticipantMappingAdministration

    @Override
    public ParticipantMap[] getAllParticipants(String packageId) throws BaseException {
        Package pkg = packages().getPackageById(packageId);
        if (pkg == null) {
            throw new BaseException("Package " + packageId + " is not open");
        }
        List<ParticipantMap> participants = new ArrayList<>();
        for (Object participant : pkg.getParticipants().toElements()) {
            participants.add(new Mapping(((Participant) participant).getId(), null));
        }
        for (Object process : pkg.getWorkflowProcesses().toElements()) {
            for (Object participant : ((WorkflowProcess) process).getParticipants().toElements()) {
                participants.add(new Mapping(((Participant) participant).getId(), ((WorkflowProcess) process).getId()));
            }
        }
        return participants.toArray(new ParticipantMap[0]);
    }

    private static class Mapping implements ParticipantMap {

        private final String participantId;
        private final String processDefinitionId;

        Mapping(String participantId, String processDefinitionId) {
            this.participantId = participantId;
            this.processDefinitionId = processDefinitionId;
        }

        @Override
        public String getParticipantId() {
            return participantId;
        }

        @Override
        public String getProcessDefinitionId() {
            return processDefinitionId;
        }
    }

    // CacheAdministration

    /** Rebuilds the lookup caches of the open packages. */
    @Override
    public void clearProcessCache() {
        for (String packageId : packages().getAllPackageIds()) {
            for (String version : packages().getAllPackageVersions(packageId)) {
                packages().getPackageByIdAndVersion(packageId, version).initCaches();
            }
        }
    }

    /** Drops the resources that hold no assignment; they are made again when needed. */
    @Override
    public void clearResourceCache() {
        Set<String> assigned = new LinkedHashSet<>();
        for (WfProcessImpl process : SharkEngineManager.getInstance().processes.values()) {
            for (WfActivityWrapper activity : process.activities()) {
                activity.assignments().forEach(assignment -> assigned.add(assignment.username()));
            }
        }
        SharkEngineManager.getInstance().resources.keySet().retainAll(assigned);
    }

    // AdminMisc

    @Override
    public String getProcessDefinitionId(String processId) throws BaseException {
        return ((WfProcessImpl) SharkUtilities.getProcess(null, processId)).process_definition_id(null);
    }

    @Override
    public String getProcessMgrProcDefId(SharkTransaction t, String processMgrName) {
        return SharkUtilities.getProcessMgrProcDefId(processMgrName);
    }

    @Override
    public String[][] getProcessExtendedAttributeNameValuePairs(SharkTransaction t, String processId)
            throws BaseException {
        WfProcessImpl process = (WfProcessImpl) SharkUtilities.getProcess(t, processId);
        return pairs((ExtendedAttributes) process.definition().child("ExtendedAttributes"));
    }

    @Override
    public String[][] getActivitiesExtendedAttributeNameValuePairs(String processId, String activityId)
            throws BaseException {
        return getActivitiesExtendedAttributeNameValuePairs(null, processId, activityId);
    }

    @Override
    public String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction t, String processId,
            String activityId) throws BaseException {
        WfActivityWrapper activity = (WfActivityWrapper) SharkUtilities.getActivity(t, processId, activityId);
        WfProcessImpl process = (WfProcessImpl) activity.container(t);
        return pairs(process.definition().getActivity(activity.getDefinitionId()).getExtendedAttributes());
    }

    @Override
    public String getActivityDefinitionId(SharkTransaction t, String processId, String activityId)
            throws BaseException {
        return SharkUtilities.getActivity(t, processId, activityId).activity_definition_id(t);
    }

    /** The value of the activity definition's extended attribute; null where it has none of that name. */
    @Override
    public String getActivitiesExtendedAttributeValue(SharkTransaction t, String processId, String activityId,
            String name) throws BaseException {
        for (String[] pair : getActivitiesExtendedAttributeNameValuePairs(t, processId, activityId)) {
            if (pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    private static String[][] pairs(ExtendedAttributes attributes) {
        String[][] pairs = new String[attributes.size()][];
        for (int i = 0; i < pairs.length; i++) {
            ExtendedAttribute attribute = (ExtendedAttribute) attributes.get(i);
            pairs[i] = new String[] {attribute.getName(), attribute.getVValue()};
        }
        return pairs;
    }

    @Override
    public long getProcessCreatedTime(SharkTransaction t, String processId) throws BaseException {
        return ((WfProcessImpl) SharkUtilities.getProcess(t, processId)).createdTime();
    }

    @Override
    public long getProcessStartedTime(SharkTransaction t, String processId) throws BaseException {
        return ((WfProcessImpl) SharkUtilities.getProcess(t, processId)).startedTime();
    }

    @Override
    public String getProcessRequesterUsername(SharkTransaction t, String processId) throws BaseException {
        return ((WfProcessImpl) SharkUtilities.getProcess(t, processId)).requesterUsername();
    }

    @Override
    public long getActivityCreatedTime(String processId, String activityId) throws BaseException {
        return getActivityCreatedTime(null, processId, activityId);
    }

    /** When the activity closed; 0 while it is open. */
    @Override
    public long getActivityFinishTime(String processId, String activityId) throws BaseException {
        WfActivityWrapper activity = (WfActivityWrapper) SharkUtilities.getActivity(null, processId, activityId);
        return activity.state().startsWith("closed") ? activity.last_state_time(null).getTime() : 0;
    }

    @Override
    public String getActivityResourceUsername(String processId, String activityId) throws BaseException {
        return getActivityResourceUsername(null, processId, activityId);
    }

    @Override
    public long getActivityCreatedTime(SharkTransaction t, String processId, String activityId) throws BaseException {
        return ((WfActivityWrapper) SharkUtilities.getActivity(t, processId, activityId)).createdTime();
    }

    @Override
    public long getActivityStartedTime(SharkTransaction t, String processId, String activityId) throws BaseException {
        return ((WfActivityWrapper) SharkUtilities.getActivity(t, processId, activityId)).startedTime();
    }

    /** The user of the activity's first assignment; null where it has none. */
    @Override
    public String getActivityResourceUsername(SharkTransaction t, String processId, String activityId)
            throws BaseException {
        List<WfAssignmentImpl> assignments =
                ((WfActivityWrapper) SharkUtilities.getActivity(t, processId, activityId)).assignments();
        return assignments.isEmpty() ? null : assignments.get(0).username();
    }
}
