/*
 * Immutable pair of a user id and a creation time in epoch milliseconds, which the self-assign
 * service writes to JSON and encrypts to form a link token.
 */
package com.valdador.pwfl.administration.user.security.service;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public final class PasswordAssignToken {

    private final long userId;
    private final long creationDateTimestamp;

    /**
     * Lets Jackson build the token from JSON through this constructor.
     */
    @ConstructorProperties({"userId", "creationDateTimestamp"})
    public PasswordAssignToken(long userId, long creationDateTimestamp) {
        this.userId = userId;
        this.creationDateTimestamp = creationDateTimestamp;
    }

}
