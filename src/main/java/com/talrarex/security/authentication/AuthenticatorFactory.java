/*
 * Picks the authenticator for a login attempt. Any external result yields AutoLoginAuthenticator
 * when its authenticator name equals AUTOLOGIN ignoring case, and SsoAuthenticator otherwise.
 * Without one, a non-blank domain name other than the built-in one selects LdapAuthenticator, and
 * everything else gets StandardAuthenticator.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class AuthenticatorFactory {

    public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        return getAuthenticator(principal, session, null);
    }

    public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session,
                                                 AuthenticationResult authenticationResult) {
        if (authenticationResult != null) {
            if (authenticationResult.getAuthenticator() != null &&
                    authenticationResult.getAuthenticator().equalsIgnoreCase(LoginType.AUTOLOGIN.toString())) {
                return new AutoLoginAuthenticator(principal, session, authenticationResult);
            }
            return new SsoAuthenticator(principal, session, authenticationResult);
        }
        // A null or empty domain name counts as the built-in domain. AbstractAuthenticator decides
        // domainLogin from the domain id, not from this name.
        boolean isExternalDomain = !StringUtils.isBlank(principal.getDomainName()) &&
                !"plusworkflow".equals(principal.getDomainName());
        if (isExternalDomain) {
            return new LdapAuthenticator(principal, session);
        }
        return new StandardAuthenticator(principal, session);
    }

}
