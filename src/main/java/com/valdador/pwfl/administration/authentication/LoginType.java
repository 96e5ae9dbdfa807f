package com.valdador.pwfl.administration.authentication;

/**
 * How a user logged in.
 */
public enum LoginType {
    PLUSWORKFLOW, LDAP, SSO, AUTOLOGIN, UNIVERSAL_PASSWORD
}
