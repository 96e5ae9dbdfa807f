package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a user with this name already exists. Unchecked: 011_com's configuration import
 * catches it around UserService.createUser(user, groupIds, positionIds), which declares nothing.
 */
public class UserAlreadyExistException extends RuntimeException {

    public UserAlreadyExistException(String message) {
        super(message);
    }
}
