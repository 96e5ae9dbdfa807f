/*
 * Holds one password policy profile under its key: password age, length limits, required kinds of
 * character, history size, lock-out and unlock settings, priority and login options.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A password policy profile with its settings.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPasswordPolicy extends ConfigurationDtoConfigObject {

    private String profileKey;
    private Long changePasswordTime;
    private Long minPasswordLength;
    private Long maxPasswordLength;
    private Boolean requireVariableLetterSize;
    private Boolean requireNumbers;
    private Boolean requireSpecialCharacters;
    private Long numberOfRememberedBackPasswords;
    private Long blockAfterLoginAttempts;
    private Long unblockAfter;
    private Boolean sendUnblockingEmail;
    private Long priority;
    private Boolean forcePassChange;
    private Boolean allowUniversalPasswordLogin;
    /**
     * The only primitive here, so it defaults to false and is never null; every other setting is
     * boxed and may be null when it is not set.
     */
    private boolean checkPasswordAgainstDictionary;
}
