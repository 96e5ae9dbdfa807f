/*
 * Declares the store behind password policies: creating, reading, updating and removing
 * user-defined profiles by id; per-group assignments of either a user-defined profile or a default
 * profile; and one global assignment. PasswordPolicyResolverService reads the group lookups and
 * the global profile to pick a user's effective profile.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;

import java.util.List;

public interface PasswordPolicyService {

    /**
     * Manage profiles
     */
    List<UserPasswordPolicyProfile> findAllUserProfiles();

    UserPasswordPolicyProfile get(Long id);

    void create(UserPasswordPolicyProfile createdProfile);

    void remove(Long id);

    void update(UserPasswordPolicyProfile profile);

    /**
     * Assign profiles
     */
    List<UserPasswordPolicyProfileAssignment> getAllUserAssignments();

    /**
     * The resolver treats a null result as "no user profile for this group" and then falls back to
     * getDefaultAssignmentForGroup.
     */
    UserPasswordPolicyProfileAssignment getUserAssignmentForGroup(Long groupId);

    List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments();

    /**
     * Consulted by the resolver only when getUserAssignmentForGroup returns null for the group.
     */
    DefaultPasswordPolicyProfileAssignment getDefaultAssignmentForGroup(Long groupId);

    void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile profile);

    void assignUserProfileForGroup(Long groupId, Long profileId);

    void removeProfileForGroup(Long groupId);

    /**
     * Global assignment
     */
    GlobalPasswordPolicyProfile getGlobalProfile();
    /**
     * Takes both a default and a user profile. When the resolver reads the global profile, a
     * non-null default profile is used ahead of the user profile.
     */
    void assignGlobalProfile(final DefaultPasswordPolicyProfile defaultProfile, final UserPasswordPolicyProfile userProfile);
    void removeGlobalProfile();



}
