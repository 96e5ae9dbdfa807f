package com.valdador.pwfl.security;

import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifier;

import java.util.List;

/**
 * What an external sign-in asks of the login that follows it: the extra checks of the user found,
 * and how to create a user that the system does not know yet.
 */
public interface PostAuthenticationHandler {

    List<ExtraAuthVerifier> getExtraAuthVerifiers();

    /**
     * @return how to create a missing user, or null to create none
     */
    UserCreationStrategyDuringAuthentication getUserCreationStrategyDuringAuthentication();
}
