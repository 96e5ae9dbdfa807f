/*
 * Mutable holder for the parameters of moving an assignment from one user to others. It carries
 * the old user, a map keyed by new user with a TransferType for each, the assignment itself, and
 * two switches for skipping substitutions and notifications. Both constructors and all setters
 * store the given references as they are. The map passed in is therefore the same object
 * getNewUsers returns, and changes a caller makes to it afterwards show through here.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import com.valdador.pwfl.workflow.assignment.TransferType;
import com.valdador.pwfl.workflow.assignment.UserAssignmentDto;

import java.beans.ConstructorProperties;
import java.util.Map;

public class AssignmentTransferProperties {
    private String oldUser;
    private Map<String, TransferType> newUsers;
    private UserAssignmentDto assignment;
    private boolean skipSubstitutions = false;
    private boolean skipNotifications = false;

    /**
     * Package-private shortcut that leaves both skip switches at their default of false.
     */
    AssignmentTransferProperties(String oldUser, Map<String, TransferType> newUsers,
                                        UserAssignmentDto assignment) {
        this.oldUser = oldUser;
        this.newUsers = newUsers;
        this.assignment = assignment;
    }

    public String getOldUser() {
        return oldUser;
    }

    public Map<String, TransferType> getNewUsers() {
        return newUsers;
    }

    public UserAssignmentDto getAssignment() {
        return assignment;
    }

    public boolean isSkipSubstitutions() {
        return skipSubstitutions;
    }

    public boolean isSkipNotifications() {
        return skipNotifications;
    }

    public void setOldUser(final String oldUser) {
        this.oldUser = oldUser;
    }

    public void setNewUsers(final Map<String, TransferType> newUsers) {
        this.newUsers = newUsers;
    }

    public void setAssignment(final UserAssignmentDto assignment) {
        this.assignment = assignment;
    }

    public void setSkipSubstitutions(final boolean skipSubstitutions) {
        this.skipSubstitutions = skipSubstitutions;
    }

    public void setSkipNotifications(final boolean skipNotifications) {
        this.skipNotifications = skipNotifications;
    }

    /**
     * Names the five arguments in order, so java.beans-aware tools can bind the properties
     * oldUser, newUsers, assignment, skipSubstitutions and skipNotifications to this constructor.
     */
    @ConstructorProperties({"oldUser", "newUsers", "assignment", "skipSubstitutions", "skipNotifications"})
    public AssignmentTransferProperties(final String oldUser, final Map<String, TransferType> newUsers, final UserAssignmentDto assignment, final boolean skipSubstitutions, final boolean skipNotifications) {
        this.oldUser = oldUser;
        this.newUsers = newUsers;
        this.assignment = assignment;
        this.skipSubstitutions = skipSubstitutions;
        this.skipNotifications = skipNotifications;
    }
}
