/*
 * Holds one resource's permission settings: a ResourceId built from a name and a group flag, plus
 * one independent boolean per permission area. Callers build it with the resource name, switch
 * individual flags on through the setters and read them back with the is-getters. Nothing here
 * derives one flag from another or checks that the flags agree with each other.
 */
package com.valdador.pwfl.administration.permissions;

public class Permissions {
    /**
     * Identifies whose settings these are; it is created in the constructor and can be swapped
     * later through setResourceId.
     */
    private ResourceId resourceId;
    /**
     * Every flag starts false because the constructor sets only resourceId, so a new instance
     * grants nothing until a setter is called.
     */
    private boolean system;

    private boolean admin;

    /**
     * archive and its sub-flags docClasses and link are separate fields, so setting archive to
     * false leaves the other two unchanged.
     */
    private boolean archive;
    private boolean docClasses;
    private boolean link;

    /**
     * The workflow group does not cascade either: createProcess, searchProcess and stats keep
     * their own values whatever workflow holds.
     */
    private boolean workflow;
    private boolean createProcess;
    private boolean searchProcess;
    private boolean stats;

    private boolean calendar;
    private boolean userAccount;
    private boolean reports;
    private boolean views;
    private boolean plugins;

    private boolean history;

    private boolean hideSystemDashboard;

    /**
     * resourceName and isGroup go straight into a new ResourceId, and this constructor does no
     * validation of its own.
     */
    public Permissions(String resourceName, boolean isGroup) {
        this.resourceId = new ResourceId(resourceName, isGroup);
    }

    public ResourceId getResourceId() {
        return resourceId;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isArchive() {
        return archive;
    }

    public boolean isDocClasses() {
        return docClasses;
    }

    public boolean isLink() {
        return link;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    public boolean isCreateProcess() {
        return createProcess;
    }

    public boolean isSearchProcess() {
        return searchProcess;
    }

    public boolean isStats() {
        return stats;
    }

    public boolean isCalendar() {
        return calendar;
    }

    public boolean isUserAccount() {
        return userAccount;
    }

    public boolean isReports() {
        return reports;
    }

    public boolean isViews() {
        return views;
    }

    public boolean isPlugins() {
        return plugins;
    }

    public boolean isHistory() {
        return history;
    }

    public boolean isHideSystemDashboard() {
        return hideSystemDashboard;
    }

    /**
     * Stores the argument without any check, so passing null makes getResourceId return null
     * afterwards.
     */
    public void setResourceId(final ResourceId resourceId) {
        this.resourceId = resourceId;
    }

    public void setSystem(final boolean system) {
        this.system = system;
    }

    public void setAdmin(final boolean admin) {
        this.admin = admin;
    }

    public void setArchive(final boolean archive) {
        this.archive = archive;
    }

    public void setDocClasses(final boolean docClasses) {
        this.docClasses = docClasses;
    }

    public void setLink(final boolean link) {
        this.link = link;
    }

    public void setWorkflow(final boolean workflow) {
        this.workflow = workflow;
    }

    public void setCreateProcess(final boolean createProcess) {
        this.createProcess = createProcess;
    }

    public void setSearchProcess(final boolean searchProcess) {
        this.searchProcess = searchProcess;
    }

    public void setStats(final boolean stats) {
        this.stats = stats;
    }

    public void setCalendar(final boolean calendar) {
        this.calendar = calendar;
    }

    public void setUserAccount(final boolean userAccount) {
        this.userAccount = userAccount;
    }

    public void setReports(final boolean reports) {
        this.reports = reports;
    }

    public void setViews(final boolean views) {
        this.views = views;
    }

    public void setPlugins(final boolean plugins) {
        this.plugins = plugins;
    }

    public void setHistory(final boolean history) {
        this.history = history;
    }

    public void setHideSystemDashboard(final boolean hideSystemDashboard) {
        this.hideSystemDashboard = hideSystemDashboard;
    }
}
