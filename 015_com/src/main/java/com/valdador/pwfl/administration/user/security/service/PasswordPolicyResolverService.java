/*
 * Finds the password policy profile that applies to a user and checks passwords against a profile.
 * Group assignments come first: within each group a user-defined profile beats a default one, and
 * across groups the smallest profile by compareTo wins. Without any group profile, the global
 * assignment supplies either its default or its user profile, or the result is empty. Validation
 * throws IllegalArgumentException through Spring's Assert, with a localized message for the first
 * rule the password breaks.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class PasswordPolicyResolverService {

    private static final Logger log = LoggerFactory.getLogger(PasswordPolicyResolverService.class);

    @Autowired
    private PasswordPolicyService passwordPolicyService;
    @Autowired
    private UserService userService;

    @Transactional
    public Optional<PasswordPolicyProfile> getForUser(final Long userId) {
        // The user is loaded with its groups, which getForUser(User) walks. A missing user makes
        // Assert.notNull throw IllegalArgumentException.
        final User user = userService.getUser(userId, "groups");
        Assert.notNull(user, "User " + userId + " not found");
        return getForUser(user);
    }

    @Transactional
    public Optional<PasswordPolicyProfile> getForUser(final User user) {
        final Optional<PasswordPolicyProfile> groupProfile = getGroupSpecifiedProfile(user);

        // Any group profile fully overrides the global assignment.
        if (groupProfile.isPresent()) {
            log.debug("Found password profile [{}] assigned for user {}", groupProfile.get(), user.getUserName());
            return groupProfile;
        } else {
            log.debug("Not found password profile assigned for user {}", user.getUserName());
            final GlobalPasswordPolicyProfile globalAssignment = passwordPolicyService.getGlobalProfile();
            if (globalAssignment != null) {

                // global profile is either default or user
                if (globalAssignment.getDefaultProfile() != null) {
                    final PasswordPolicyProfile profile = globalAssignment.getDefaultProfile().getProfile();
                    log.debug("Found global default password profile [{}]", profile.getProfileKey());
                    return Optional.of(profile);
                } else {
                    // user profile
                    final UserPasswordPolicyProfile profile = globalAssignment.getUserProfile();
                    log.debug("Found global user password profile [{}]", profile.getProfileKey());
                    return Optional.of(PasswordPolicyProfile.create(profile));
                }
            } else {
                log.debug("Global password profile not found");
                return Optional.empty();
            }
        }
    }

    /**
     * Example: group A has a user assignment and group B only a default one, so both yield
     * profiles and the smaller by compareTo is returned. A group with neither assignment maps to
     * null and is filtered out, and a user with no groups gets an empty Optional.
     */
    private Optional<PasswordPolicyProfile> getGroupSpecifiedProfile(final User user) {
        return user.getGroups().stream()
                .map(group -> {
                    final Long groupId = group.getObjectId();

                    // user profile for group has priority
                    final UserPasswordPolicyProfileAssignment userAssignment = passwordPolicyService.getUserAssignmentForGroup(groupId);
                    if (userAssignment != null) {
                        return PasswordPolicyProfile.create(userAssignment.getUserProfile());
                    }

                    final DefaultPasswordPolicyProfileAssignment defaultAssignment = passwordPolicyService.getDefaultAssignmentForGroup(groupId);
                    if (defaultAssignment != null) {
                        return defaultAssignment.getDefaultProfile().getProfile();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .min(PasswordPolicyProfile::compareTo);
    }

    /**
     * The checks run in order and stop at the first failure. The length bounds are inclusive, so
     * with a minimum of 8 and a maximum of 20 a password of length 8 or 20 passes while 7 fails.
     * Spaces are rejected whatever the profile says.
     */
    public void validatePasswordFulfillingRequirements(final PasswordPolicyProfile profile, final String password) {

        Assert.isTrue(profile.getMinPasswordLength() <= password.length(), MessageHelper.getMessage("Haslo_jest_zbyt_krotkie", new Object[]{ profile.getMinPasswordLength() }));
        Assert.isTrue(profile.getMaxPasswordLength() >= password.length(), MessageHelper.getMessage("Haslo_jest_zbyt_dlugie", new Object[]{ profile.getMaxPasswordLength() }));

        if (profile.getRequireNumbers()) {
            // The pattern matches the whole string, so one digit anywhere is enough.
            Assert.isTrue(password.matches(".*\\d+.*"), MessageHelper.getMessage("Haslo_musi_posiadac_przynajmniej_jedna_cyfre"));
        }

        if (profile.getRequireVariableLetterSize()) {
            Assert.isTrue(hasVariableLetterSize(password), MessageHelper.getMessage("Haslo_musi_skladac_sie_z_wielkich_i_malych_liter"));
        }

        Assert.isTrue(!password.contains(" "), MessageHelper.getMessage("Haslo_nie_moze_zawierac_spacji"));

        if (profile.getRequireSpecialCharacters()) {
            Assert.isTrue(hasSpecialCharacters(password), MessageHelper.getMessage("Haslo_musi_posiadac_przynajmniej_jeden_znak_specjalny"));
        }
    }

    /**
     * Looks at each character and needs at least one uppercase and one lowercase letter. For
     * example, "abc1" fails and "aBc" passes; digits and symbols do not count either way.
     */
    private boolean hasVariableLetterSize(final String password) {
        boolean hasUppercase = false;
        boolean hasLowercase = false;

        for (final String letterText : password.split("")) {
            final Character letter = letterText.charAt(0);

            if (Character.isLetter(letter)) {
                if (Character.isUpperCase(letter))
                    hasUppercase = true;
                if (Character.isLowerCase(letter))
                    hasLowercase = true;
            }
        }
        return hasUppercase && hasLowercase;
    }

    /**
     * Any character that is neither a letter nor a digit counts as special. A space would qualify
     * here too, but the validation above rejects spaces before this check runs, so in practice it
     * never satisfies the rule. Example: "abc_1" passes because of '_'.
     */
    private boolean hasSpecialCharacters(final String password) {
        for (final String letter : password.split("")) {
            final char letterCharacter = letter.charAt(0);

            if (!Character.isLetter(letterCharacter) && !Character.isDigit(letterCharacter))
                return true;
        }
        return false;
    }

}
