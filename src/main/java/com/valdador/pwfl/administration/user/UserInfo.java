package com.valdador.pwfl.administration.user;

import lombok.Builder;
import lombok.Getter;

/**
 * What the application shows of a user: the name to log in with, the first and last name.
 */
@Getter
@Builder
public class UserInfo {

    private final String userName;

    private final String firstName;

    private final String lastName;

    public static UserInfo of(User user) {
        return builder().userName(user.getUserName()).firstName(user.getFirstName()).lastName(user.getLastName()).build();
    }

    public String getFullName() {
        return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
    }

    public String getInitials() {
        return initial(firstName) + initial(lastName);
    }

    private static String initial(String name) {
        return name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }
}
