/*
 * Declares the substitution operations: creating and removing substitutions, moving them from one
 * user to another, and listing who stands in for a user, either overall, for one process or for
 * one process type, optionally narrowed to a role.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * Substitutions between users: creating and removing them, and who stands in for a user.
 */
public interface SubstitutionService {

    void createSubstitution(Substitution substitution);

    void deleteSubstitution(Long substitutionId);

    List<User> getSubstituteUsers(String userName);

    List<User> getSubstituteUsersForProcess(String userName, String processId);

    List<User> getSubstituteUsersForProcess(String userName, String processId, Role role);

    /**
     * Takes a process definition id, the kind that Substitution stores, whereas the overloads
     * above take a process id.
     */
    List<User> getSubstituteUsersForProcessType(String userName, String processDefId);

    List<User> getSubstituteUsersForProcessType(String userName, String processDefId, Role role);

    void transferSubstitute(String sourceUserName, String targetUserName);
}
