package com.valdador.pwfl.administration.user;

import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.EmailValidator;

/**
 * The rules of a user's name, first and last name, email and groups that UserModifyValidator
 * checks before a user is stored.
 */
public final class UserValidator {

    private static final int MAX_NAME_LENGTH = 50;

    /**
     * Letters, digits and . _ - @; a domain user is written domain/name or domain\name.
     */
    private static final Pattern USER_NAME = Pattern.compile("[\\p{L}\\p{N}._@\\-/\\\\]+");

    private UserValidator() {
    }

    public static boolean isUserNameEmpty(String userName) {
        return StringUtils.isBlank(userName);
    }

    public static boolean isUserNameValid(String userName) {
        return userName != null && USER_NAME.matcher(userName).matches();
    }

    public static boolean isUserFirstNameValid(String firstName) {
        return StringUtils.length(firstName) <= MAX_NAME_LENGTH;
    }

    public static boolean isUserLastNameValid(String lastName) {
        return StringUtils.length(lastName) <= MAX_NAME_LENGTH;
    }

    public static boolean doesUserExists(User user) {
        return user != null;
    }

    /**
     * An empty email is valid: it is required only where the user must be sent a password.
     */
    public static boolean isEmailValid(String email) {
        return StringUtils.isEmpty(email) || EmailValidator.getInstance().isValid(email);
    }

    public static boolean hasUserGroup(User user) {
        return CollectionUtils.isNotEmpty(user.getGroups());
    }
}
