/*
 * Picks the password policy profile that applies to a user and checks candidate passwords against
 * a profile. Resolution first looks at each of the user's groups, preferring a group's
 * user-defined assignment over its default one, and keeps the profile that compareTo orders first.
 * Only when no group yields a profile does it fall back to the global record, preferring that
 * record's default profile over its user profile. Validation throws IllegalArgumentException,
 * through Spring Assert or directly, with a localized message for the first rule that fails.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.password.DictionaryPassword;
import com.valdador.pwfl.administration.user.security.password.DictionaryPasswordService;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired ))
public class PasswordPolicyResolverService {

    private static final Logger log = LoggerFactory.getLogger(PasswordPolicyResolverService.class);

    private final PasswordPolicyService passwordPolicyService;
    private final UserService userService;
    private final MessageHelperBean messageHelper;
    private final DictionaryPasswordService dictionaryPasswordService;

    @Transactional
    public Optional<PasswordPolicyProfile> getForUser(Long userId) {
        // Loads the user with "groups" because resolution walks user.getGroups(); a missing user
        // fails the Assert with IllegalArgumentException.
        User user = userService.getUser(userId, "groups");
        Assert.notNull(user, "User " + userId + " not found");
        return getForUser(user);
    }

    @Transactional
    public Optional<PasswordPolicyProfile> getForUser(User user) {
        Optional<PasswordPolicyProfile> groupProfile = getGroupSpecifiedProfile(user);
        if (groupProfile.isPresent()) {
            log.info("Found password profile [{}] assigned for user {}", groupProfile.get(), user.getUserName());
            return groupProfile;
        } else {
            log.info("Not found password profile assigned for user {}", user.getUserName());
            // A null global record gives an empty Optional. When the record has no default
            // profile, its user profile is used instead, wrapped with
            // PasswordPolicyProfile.create.
            GlobalPasswordPolicyProfile globalAssignment = passwordPolicyService.getGlobalProfile();
            if (globalAssignment != null) {
                if (globalAssignment.getDefaultProfile() != null) {
                    PasswordPolicyProfile profile = globalAssignment.getDefaultProfile().getProfile();
                    log.info("Found global default password profile [{}]", profile.getProfileKey());
                    return Optional.of(profile);
                } else {
                    UserPasswordPolicyProfile profile = globalAssignment.getUserProfile();
                    log.info("Found global user password profile [{}]", profile.getProfileKey());
                    return Optional.of(PasswordPolicyProfile.create(profile));
                }
            } else {
                log.info("Global password profile not found");
                return Optional.empty();
            }
        }
    }

    private Optional<PasswordPolicyProfile> getGroupSpecifiedProfile(User user) {
        // Among the profiles found through the groups, the one ordered first by compareTo is
        // returned. A user with no groups, or only groups without assignments, gets an empty
        // result.
        return user.getGroups()
                .stream()
                .map(group -> {
                    Long groupId = group.getObjectId();
                    UserPasswordPolicyProfileAssignment userAssignment = passwordPolicyService.getUserAssignmentForGroup(groupId);
                    if (userAssignment != null) {
                        return PasswordPolicyProfile.create(userAssignment.getUserProfile());
                    }
                    DefaultPasswordPolicyProfileAssignment defaultAssignment = passwordPolicyService.getDefaultAssignmentForGroup(groupId);
                    if (defaultAssignment != null) {
                        return defaultAssignment.getDefaultProfile().getProfile();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .min(PasswordPolicyProfile::compareTo);
    }

    public void validatePasswordFulfillingRequirements(PasswordPolicyProfile profile, String password) {
        // Both length bounds are inclusive: with a minimum of 8 and a maximum of 16, passwords of
        // 8 or 16 characters pass and 7 or 17 fail. The checks run in order, so the message names
        // the first rule that fails.
        Assert.isTrue(profile.getMinPasswordLength() <= password.length(), messageHelper.getMessage("Haslo_jest_zbyt_krotkie", profile.getMinPasswordLength()));
        Assert.isTrue(profile.getMaxPasswordLength() >= password.length(), messageHelper.getMessage("Haslo_jest_zbyt_dlugie", profile.getMaxPasswordLength()));
        if (profile.isRequireNumbers()) {
            // The pattern needs at least one digit anywhere, so "abc1" matches and "abcd" does
            // not.
            Assert.isTrue(password.matches(".*\\d+.*"), messageHelper.getMessage("Haslo_musi_posiadac_przynajmniej_jedna_cyfre"));
        }
        if (profile.isRequireVariableLetterSize()) {
            Assert.isTrue(hasVariableLetterSize(password), messageHelper.getMessage("Haslo_musi_skladac_sie_z_wielkich_i_malych_liter"));
        }
        // Spaces are rejected whatever the profile settings.
        Assert.isTrue(!password.contains(" "), messageHelper.getMessage("Haslo_nie_moze_zawierac_spacji"));

        if (profile.isRequireSpecialCharacters()) {
          Assert.isTrue(hasSpecialCharacters(password), messageHelper.getMessage("Haslo_musi_posiadac_przynajmniej_jeden_znak_specjalny"));
        }
        // The dictionary lookup only runs when the profile enables it.
        if (profile.isCheckPasswordAgainstDictionary() && dictionaryPasswordService.exists(new DictionaryPassword(password))) {
          throw new IllegalArgumentException(messageHelper.getMessage("Haslo_jest_podatne_na_atak_slownikowy"));
        }
    }

    private boolean hasVariableLetterSize(final String password) {
        boolean hasUppercase = false;
        boolean hasLowercase = false;
        // Inspects each char of the password. Both an uppercase and a lowercase letter must
        // appear, so "aB" passes and "ab1" fails.
        for (String letterText : password.split("")) {
            char letter = letterText.charAt(0);
            if (Character.isLetter(letter)) {
                if (Character.isUpperCase(letter)) {
                    hasUppercase = true;
                }
                if (Character.isLowerCase(letter)) {
                    hasLowercase = true;
                }
            }
        }
        return hasUppercase && hasLowercase;
    }

    private boolean hasSpecialCharacters(final String password) {
      for (String letter : password.split("")) {
        char letterCharacter = letter.charAt(0);
        // Any char that is neither a letter nor a digit counts as special, so "abc!" passes.
        // Spaces have already been rejected before validatePasswordFulfillingRequirements reaches
        // this check.
        if (!Character.isLetter(letterCharacter) && !Character.isDigit(letterCharacter)) {
          return true;
        }
      }
      return false;
    }
}
