package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a user with this name already exists. Unchecked: 011_com's configuration import
 * catches it around UserService.createUser(user, groupIds, positionIds), which declares nothing.
 */
public class UserAlreadyExistException extends RuntimeException {

    private String userName;
    private boolean active;

    public UserAlreadyExistException(String message) {
        super(message);
    }

    /**
     * The user is already stored; active tells whether that account is active or deactivated.
     */
    public UserAlreadyExistException(String message, String userName, boolean active) {
        super(message);
        this.userName = userName;
        this.active = active;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isActive() {
        return active;
    }
}
