/*
 * Declares operations on password policy profiles: listing all profiles and the user-defined ones,
 * creating, reading, updating and removing user profiles, assigning a user or default profile to a
 * group, managing one global assignment, and per-locale translations of profile fields.
 * PasswordPolicyResolverService calls getUserAssignmentForGroup, getDefaultAssignmentForGroup and
 * getGlobalProfile and checks each result for null, treating null as no assignment.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import java.util.List;
import java.util.Locale;

public interface PasswordPolicyService {

    List<PasswordPolicyProfile> getAllPolicies();

    List<UserPasswordPolicyProfile> findAllUserProfiles();

    UserPasswordPolicyProfile get(Long profileId);

    void create(UserPasswordPolicyProfile profile);

    void remove(Long profileId);

    void update(UserPasswordPolicyProfile profile);

    List<UserPasswordPolicyProfileAssignment> getAllUserAssignments();

    /**
     * The resolver treats a null result as no user-defined assignment and then tries the group's
     * default assignment.
     */
    UserPasswordPolicyProfileAssignment getUserAssignmentForGroup(Long groupId);

    List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments();

    DefaultPasswordPolicyProfileAssignment getDefaultAssignmentForGroup(Long groupId);

    void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile profile);

    void assignUserProfileForGroup(Long groupId, Long profileId);

    void removeProfileForGroup(Long groupId);

    GlobalPasswordPolicyProfile getGlobalProfile();

    /**
     * Accepts both a default and a user profile; when resolving, the default profile of the stored
     * global record is preferred if present.
     */
    void assignGlobalProfile(DefaultPasswordPolicyProfile defaultProfile, UserPasswordPolicyProfile userProfile);

    void removeGlobalProfile();

    List<UserPasswordPolicyProfileTranslation> getPasswordPolicyTranslationsForLocale(Locale locale, String... fieldNames);

    void deletePasswordPolicyTranslationsForLocale(Locale locale);

    Long addPasswordPolicyTranslation(Long policyId, UserPasswordPolicyProfileTranslation fieldTranslation);

    void updatePasswordPolicyTranslation(Long translationId, String newValue);

    void deletePasswordPolicyTranslation(Long translationId);

    /**
     * This overload and the next differ only in whether a locale is given.
     */
    String getPasswordPolicyTranslation(Long passwordPolicyProfileId, TranslatedFieldType fieldType);

    String getPasswordPolicyTranslation(Long passwordPolicyProfileId, TranslatedFieldType fieldType, Locale locale);
}
