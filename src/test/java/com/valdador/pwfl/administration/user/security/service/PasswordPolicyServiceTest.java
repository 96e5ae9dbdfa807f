/*
 * Tests the password policy service in a Spring context built from its implementation, the policy
 * DAOs and the user group finder and DAO. New profiles get a rising priority. A profile's name
 * falls back to its key until a translation is added. Creation refuses a key already in use and a
 * minimum length of three. The context and service are built once and shared by both tests, so
 * every profile gets a random key and no test clashes with another or with rows left in the
 * database.
 */
package com.valdador.pwfl.administration.user.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.user.UserGroupDaoImpl;
import com.valdador.pwfl.administration.user.UserGroupFinderImpl;
import com.valdador.pwfl.administration.user.security.dao.DefaultPasswordPolicyProfileAssignmentDaoImpl;
import com.valdador.pwfl.administration.user.security.dao.GlobalPasswordPolicyProfileDaoImpl;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileAssignmentDaoImpl;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileDaoImpl;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileTranslationDaoImpl;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PasswordPolicyServiceTest {

    /**
     * Built once in start and closed in stop, so all tests of the class share one context and its
     * database connection.
     */
    private static AnnotationConfigApplicationContext context;
    private static PasswordPolicyService service;

    @BeforeAll
    static void start() {
        context = AdministrationTestContext.start(PasswordPolicyServiceImpl.class, UserPasswordPolicyProfileDaoImpl.class,
                UserPasswordPolicyProfileAssignmentDaoImpl.class, DefaultPasswordPolicyProfileAssignmentDaoImpl.class,
                GlobalPasswordPolicyProfileDaoImpl.class, UserPasswordPolicyProfileTranslationDaoImpl.class,
                UserGroupFinderImpl.class, UserGroupDaoImpl.class);
        // Looked up by the interface, so calls go through whatever bean the context registered for
        // it rather than a hand-made instance.
        service = context.getBean(PasswordPolicyService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Builds an unsaved profile with a random key, the given minimum length and a maximum of 20,
     * requiring mixed letter case and digits but not special characters.
     */
    private static UserPasswordPolicyProfile profile(long minLength) {
        UserPasswordPolicyProfile profile = new UserPasswordPolicyProfile();
        profile.setProfileKey("policy-" + UUID.randomUUID());
        profile.setMinPasswordLength(minLength);
        profile.setMaxPasswordLength(20L);
        profile.setRequireVariableLetterSize(true);
        profile.setRequireNumbers(true);
        profile.setRequireSpecialCharacters(false);
        profile.setSendUnblockingEmail(false);
        profile.setForcePassChange(false);
        return profile;
    }

    @Test
    void aNewPolicyComesLastAndIsNamedByItsTranslationOrElseItsKey() {
        UserPasswordPolicyProfile first = profile(8);
        service.create(first);
        UserPasswordPolicyProfile second = profile(8);
        service.create(second);
        // Both profiles are created in turn, and the later one gets the higher priority, so new
        // policies are ordered after the existing ones.
        assertTrue(second.getPriority() > first.getPriority());

        // With no translation stored yet, the English name lookup returns the profile key itself.
        assertEquals(second.getProfileKey(), service.getPasswordPolicyTranslation(second.getId(), TranslatedFieldType.NAME, Locale.ENGLISH));
        UserPasswordPolicyProfileTranslation name = UserPasswordPolicyProfileTranslation.builder()
                .locale("en").value("Strong").translatedFieldType(TranslatedFieldType.NAME).build();
        service.addPasswordPolicyTranslation(second.getId(), name);
        // The translation stored under "en" is found for Locale.ENGLISH, whose language is "en",
        // and it replaces the key as the name.
        assertEquals("Strong", service.getPasswordPolicyTranslation(second.getId(), TranslatedFieldType.NAME, Locale.ENGLISH));
    }

    @Test
    void aPolicyNeedsAFreeKeyAndPasswordsOfAtLeastFourCharacters() {
        UserPasswordPolicyProfile taken = profile(8);
        service.create(taken);
        UserPasswordPolicyProfile sameKey = profile(8);
        sameKey.setProfileKey(taken.getProfileKey());

        // A second profile reusing a saved key is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.create(sameKey));
        // A minimum length of 3 is refused, while the profiles above with 8 are accepted.
        assertThrows(IllegalArgumentException.class, () -> service.create(profile(3)));
    }
}
