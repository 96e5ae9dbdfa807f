package org.enhydra.shark;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
 * Stand-in for the workflow engine: its administrations. Users and groups are kept in memory (a
 * group's members may be users or other groups, its subgroups); packages are those the XPDL reader
 * holds open; the facts about processes and activities are read from the engine's instances.
 */
public class SharkAdmin implements AdminInterface, AdminMisc, UserGroupAdministration, PackageAdministration,
        ParticipantMappingAdministration, CacheAdministration {

    private static final SharkAdmin INSTANCE = new SharkAdmin();

    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final Map<String, String> groups = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

    static SharkAdmin getInstance() {
        return INSTANCE;
    }

    /** Enrols the user that DEFAULT_ADMINISTRATOR_USERNAME and _PASSWORD name. */
    void enrolAdministrator(Properties settings) {
        String username = settings.getProperty("DEFAULT_ADMINISTRATOR_USERNAME");
        if (username != null && !users.containsKey(username)) {
            createUser(null, username, settings.getProperty("DEFAULT_ADMINISTRATOR_PASSWORD", ""), "", username, "");
        }
    }

    /** Whether the user is enrolled and the password is the one it was given (any, where it was given none). */
    boolean authenticate(String username, String password) {
        String[] user = users.get(username);
        return user != null && (user[0].isEmpty() || user[0].equals(digest(String.valueOf(password))));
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

    // UserGroupAdministration; a user is [password digest, first name, last name, e-mail]

    @Override
    public String[] getAllUsers() {
        return users.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getAllUsers(String groupName) {
        return members.getOrDefault(groupName, Set.of()).stream().filter(users::containsKey).toArray(String[]::new);
    }

    @Override
    public String[] getAllGroupnames() {
        return groups.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getAllSubgroups(String groupName) {
        return members.getOrDefault(groupName, Set.of()).stream().filter(groups::containsKey).toArray(String[]::new);
    }

    @Override
    public String getGroupDescription(String groupName) throws BaseException {
        return group(groupName);
    }

    private String group(String groupName) throws BaseException {
        String description = groups.get(groupName);
        if (description == null) {
            throw new BaseException("No group " + groupName);
        }
        return description;
    }

    @Override
    public void createGroup(String groupName, String description) {
        groups.put(groupName, description == null ? "" : description);
        members.putIfAbsent(groupName, ConcurrentHashMap.newKeySet());
    }

    @Override
    public void createGroup(UserTransaction t, String groupName, String description) {
        createGroup(groupName, description);
    }

    @Override
    public void updateGroup(UserTransaction t, String groupName, String description) throws BaseException {
        group(groupName);
        groups.put(groupName, description == null ? "" : description);
    }

    @Override
    public void removeGroup(UserTransaction t, String groupName) throws BaseException {
        group(groupName);
        groups.remove(groupName);
        members.remove(groupName);
        members.values().forEach(groupMembers -> groupMembers.remove(groupName));
    }

    @Override
    public boolean doesGroupExist(String groupName) {
        return groupName != null && groups.containsKey(groupName);
    }

    @Override
    public boolean doesGroupExist(UserTransaction t, String groupName) {
        return doesGroupExist(groupName);
    }

    @Override
    public void createUser(String groupName, String username, String password, String firstName, String lastName,
            String email) {
        users.put(username, new String[] {password == null || password.isEmpty() ? "" : digest(password),
                firstName, lastName, email});
        if (groupName != null) {
            createGroupIfMissing(groupName);
            members.get(groupName).add(username);
        }
    }

    @Override
    public void createUser(UserTransaction t, String groupName, String username, String password, String firstName,
            String lastName, String email) {
        createUser(groupName, username, password, firstName, lastName, email);
    }

    private void createGroupIfMissing(String groupName) {
        if (!groups.containsKey(groupName)) {
            createGroup(groupName, groupName);
        }
    }

    private String[] user(String username) throws BaseException {
        String[] user = users.get(username);
        if (user == null) {
            throw new BaseException("No user " + username);
        }
        return user;
    }

    @Override
    public void updateUser(String username, String firstName, String lastName, String email) throws BaseException {
        String[] user = user(username);
        user[1] = firstName;
        user[2] = lastName;
        user[3] = email;
    }

    @Override
    public void setPassword(String username, String password) throws BaseException {
        user(username)[0] = password.isEmpty() ? "" : digest(password);
    }

    @Override
    public boolean doesUserExist(String username) {
        return username != null && users.containsKey(username);
    }

    @Override
    public boolean doesUserExist(UserTransaction t, String username) {
        return doesUserExist(username);
    }

    @Override
    public void addUserToGroup(String groupName, String username) throws BaseException {
        group(groupName);
        members.get(groupName).add(username);
    }

    @Override
    public void addUserToGroup(UserTransaction t, String groupName, String username) throws BaseException {
        addUserToGroup(groupName, username);
    }

    @Override
    public void removeUserFromGroup(String groupName, String username) throws BaseException {
        group(groupName);
        members.get(groupName).remove(username);
    }

    @Override
    public void removeUserFromGroup(UserTransaction t, String groupName, String username) throws BaseException {
        removeUserFromGroup(groupName, username);
    }

    @Override
    public boolean doesUserBelongToGroup(String groupName, String username) {
        return members.getOrDefault(groupName, Set.of()).contains(username);
    }

    @Override
    public boolean doesUserBelongToGroup(UserTransaction t, String groupName, String username) {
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
        return (user(username)[1] + " " + user(username)[2]).trim();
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
