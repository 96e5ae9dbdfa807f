/*
 * The contract for managing users and groups. Two default methods build on the abstract ones and
 * reach other services through SpringContext. One creates a user with groups and positions. The
 * other hands a user's work to others before deactivating the account: per-activity transfers,
 * then the rest, then substitutions, then hooks, and only then the deactivation itself.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Users and groups: creation, membership, activation and reading.
 */
public interface UserService {

    void createUser(User user, String groupName) throws UserAlreadyExistException, GroupNotFoundException;

    /**
     * Creates the user in the groups and on the positions of these ids; the first group is the one
     * the user is created in.
     */
    default void createUser(User user, List<Long> groupIds, List<Long> positionIds) {
        // Every group id is resolved and added to the user's groups before createUser runs, so the
        // stored user carries them all.
        groupIds.forEach(id -> user.getGroups().add(getGroup(id)));
        // groupIds must not be empty, or get(0) throws IndexOutOfBoundsException; the first group
        // is passed on by name.
        createUser(user, getGroup(groupIds.get(0)).getName());
        // Positions are attached by login only after createUser has returned.
        positionIds.forEach(id -> SpringContext.getBean(StructureService.class).addPositionToUser(user.getUserName(), id));
    }

    void deleteUser(String userName);

    User getUser(String userName, String... joins);

    User getUser(Long id, String... joins);

    void updateUser(User user);

    void removeUserFromGroups(String userId, List<String> groups);

    void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException;

    void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException;

    void activateUser(String userName);

    void deactivateUser(String userName);

    /**
     * Hands the user's assignments of each activity of the deactivation to its users and the
     * members of its groups, all others to the user for other activities, the substitutions in
     * which the user stands in to the substitution user; tells the deactivation hooks, then
     * deactivates the user.
     */
    default void deactivateUser(Deactivation deactivation) {
        String userName = deactivation.getUser().getUserName();
        // A null flag counts as false.
        boolean skipSubstitutions = Boolean.TRUE.equals(deactivation.getSkipSubstitutions());
        boolean skipNotifications = Boolean.TRUE.equals(deactivation.getSkipNotifications());
        for (DeactivationProcess process : deactivation.getProcesses()) {
            for (DeactivationParticipant participant : process.getParticipants()) {
                for (DeactivationActivity activity : participant.getActivities()) {
                    // A LinkedHashSet drops duplicates and keeps the order of first appearance.
                    // For example, users [a] and a group of [b, x, a], with x deactivated, give
                    // [a, b].
                    Set<String> newUsers = new LinkedHashSet<>();
                    activity.getUsers().forEach(user -> newUsers.add(user.getUserName()));
                    activity.getGroups().forEach(group -> group.getUsers().forEach(user -> newUsers.add(user.getUserName())));
                    // The user being deactivated is taken out, so it is never handed its own work.
                    // An activity left with no one gets no transfer in this loop.
                    newUsers.remove(userName);
                    if (!newUsers.isEmpty()) {
                        // Moves that activity's assignments from the user to the collected logins,
                        // passing both skip flags.
                        SpringContext.getBean(AssignmentService.class).transferToUsersAndReturnAssignments(process.getProcessDefId(),
                                activity.getActivityDefId(), userName, new ArrayList<>(newUsers), null, skipSubstitutions, skipNotifications);
                    }
                }
            }
        }
        // Skipped when no user for other activities is chosen.
        if (deactivation.getOtherAcitivitiesUser() != null) {
            SpringContext.getBean(AssignmentService.class).transferAllToUsersAndReturnAssignments(userName,
                    deactivation.getOtherAcitivitiesUser().getUserName(), null);
        }
        if (deactivation.getSubstitutionUser() != null) {
            // Skipped when no substitution user is chosen.
            SpringContext.getBean(SubstitutionService.class).transferSubstitute(userName, deactivation.getSubstitutionUser().getUserName());
        }
        // Hooks are told after every transfer and before the account itself is deactivated.
        SpringContext.getBean(HookRegistry.class).invoke(DeactivationHook.class).userDeactivated(deactivation);
        // Ends in the overload that takes the login.
        deactivateUser(userName);
    }

    boolean isActive(String userName) throws UserNotFoundException;

    UserGroup getGroup(Long id, String... joins);

    UserGroup getGroup(String name, String... joins);

    void createGroup(UserGroup group) throws GroupAlreadyExistException;

    void updateGroup(UserGroup userGroup) throws GroupNotFoundException;

    void deleteGroup(String groupName) throws GroupNotFoundException;

    void changeUserPassword(String userName, String password) throws UserNotFoundException;
}
