/*
 * Contract for running one authentication attempt, either alone or with an external result and a
 * handler that add verification and SSO account creation.
 */
package com.talrarex.security.authentication;

import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.PostAuthenticationHandler;

public interface Authenticator {

    AbstractAuthenticator.InternalAuthenticationResult authenticate();

    AbstractAuthenticator.InternalAuthenticationResult authenticate(AuthenticationResult externalAuthenticationResult,
                                                                    PostAuthenticationHandler externalPostAuthenticationHandler);

}
