package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * What a plug-in may decide about substitutions: who may stand in for a user, whether a
 * substitution may be created, whether a substitute is assigned to a process's tasks, and what
 * follows a new substitution.
 */
public interface SubstitutionHook {

    /**
     * @return the users allowed to stand in for the substituted one, or an empty list for anyone
     */
    List<User> getSubstitutes(String loggedUserName, String substitutedUserName);

    boolean confirmCreateSubstitution(String userName, Substitution substitution);

    void substitutionAdded(String userName, Substitution substitution);

    boolean shouldAssign(String userName, String processDefId);
}
