package com.valdador.pwfl.security.extraverifiers;

/**
 * A further check of a user that an external sign-in found, before the login is let through.
 */
public interface ExtraAuthVerifier {

    boolean isValid(AuthenticationParameters parameters);
}
