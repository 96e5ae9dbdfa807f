package com.valdador.pwfl.security;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What an external sign-in (single sign-on or automatic login) reports: whether it succeeded, the
 * user it found, the authenticator that found it and the attributes it read.
 */
@Getter
@AllArgsConstructor
public class AuthenticationResult {

    private final boolean success;

    private final String userName;

    private final String authenticator;

    private final Map<String, Object> attributes;
}
