/*
 * Checks User objects before they are created or updated, throwing an exception at the first rule
 * broken. Both entry points first trim the e-mail and user name in place, then run a fixed
 * sequence of checks backed by UserValidator. Creation also looks the name up through UserFinder
 * to reject duplicates, requires an e-mail when the user awaits a password, and requires at least
 * one group. Only UserAlreadyExistException is declared, so the other exceptions thrown here must
 * be unchecked.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.EmptyUserNameException;
import com.valdador.pwfl.administration.user.exception.GroupNotAddedException;
import com.valdador.pwfl.administration.user.exception.InvalidEmailException;
import com.valdador.pwfl.administration.user.exception.InvalidUserNameException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.security.exception.MissingEmailAddressException;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class UserModifyValidator {

    private final UserFinder userFinder;

    void normalizeAndValidateUserOnCreate(User user) throws UserAlreadyExistException {
        normalizeUser(user);
        validateUserCreation(user);
    }

    void normalizeAndValidateUserOnUpdate(User user) {
        normalizeUser(user);
        validateUserUpdate(user);
    }

    /**
     * Trimming runs before validation so surrounding spaces neither fail the checks nor reach the
     * duplicate lookup; StringUtils.trim leaves null as null.
     */
    private void normalizeUser(User user) {
        user.setEmail(StringUtils.trim(user.getEmail()));
        user.setUserName(StringUtils.trim(user.getUserName()));
    }

    /**
     * Checks run in this order and stop at the first failure; for example, a blank name reports
     * EmptyUserNameException before the character or duplicate checks run.
     */
    private void validateUserCreation(User user) throws UserAlreadyExistException {
        validateEmptyUserName(user.getUserName());
        validateUserName(user.getUserName());
        validateUserFirstAndLastName(user);
        validateUserDuplication(user.getUserName());
        // An e-mail is mandatory only for users waiting for a password assignment; otherwise an
        // empty e-mail goes to validateEmail as it is.
        if(user.isWaitingForPasswordAssign()){
            validateEmailNotEmpty(user.getEmail());
        }
        validateEmail(user.getEmail());
        validateEmptyGroup(user);
    }

    /**
     * Updates skip the duplicate, required e-mail and group checks that creation performs.
     */
    private void validateUserUpdate(User user) {
        validateEmptyUserName(user.getUserName());
        validateUserName(user.getUserName());
        validateUserFirstAndLastName(user);
        validateEmail(user.getEmail());
    }

    private void validateEmptyUserName(String userName) {
        if (UserValidator.isUserNameEmpty(userName)) {
            throw new EmptyUserNameException("Nazwa użytkownika: " + userName + " nie może być pusta.");
        }
    }

    private void validateUserName(String userName) {
        if (!UserValidator.isUserNameValid(userName)) {
            throw new InvalidUserNameException("Nazwa użytkownika: " + userName + " zawiera nieodpowiednie znaki.");
        }
    }

    private void validateUserFirstAndLastName(User user) {
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (!UserValidator.isUserFirstNameValid(firstName)) {
            throw new InvalidUserNameException("Imię użytkownika: " + user.getUserName() + " może się składać maksymalnie z 50 znaków.");
        }
        if (!UserValidator.isUserLastNameValid(lastName)) {
            throw new InvalidUserNameException("Nazwisko użytkownika: " + user.getUserName() + " może się składać maksymalnie z 50 znaków.");
        }
    }

    private void validateUserDuplication(String userName) throws UserAlreadyExistException {
        // The lookup runs without the active-only restriction, so deactivated accounts also block
        // the name; the exception's boolean argument records whether the existing account is
        // active.
        User user = userFinder.findByUserName(userName, false);
        if (UserValidator.doesUserExists(user)) {
           if (user.isActive()) {
               throw new UserAlreadyExistException("Użytkownik '" + userName + "' istnieje już w systemie", userName, true);
           }
           throw new UserAlreadyExistException("Użytkownik '" + userName + "' istnieje już w systemie i " + "jest zdezaktywowany", userName, false);
        }
    }

    private void validateEmail(String email) {
        if (!UserValidator.isEmailValid(email)) {
            throw new InvalidEmailException("Adres email: " + email + " jest niepoprawny.");
        }
    }
    private void validateEmailNotEmpty(String email) {
        if(StringUtils.isBlank(email)){
            throw new MissingEmailAddressException("The user does not have an e-mail address set ");
        }
    }

    private void validateEmptyGroup(User user){
        if(!UserValidator.hasUserGroup(user)){
            throw new GroupNotAddedException("Użytkownik: " + user.getUserName() + " musi należeć do co najmniej jednej grupy");
        }
    }

}
