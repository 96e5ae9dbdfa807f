package com.valdador.pwfl.security.extraverifiers;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What an extra verifier sees of a login: the system's user name, the name that the external
 * sign-in reported, and the attributes that it read.
 */
@Getter
@AllArgsConstructor
public class AuthenticationParameters {

    private final String userName;

    private final String externalUserName;

    private final Map<String, Object> attributes;
}
