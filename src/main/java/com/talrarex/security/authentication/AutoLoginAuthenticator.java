/*
 * Accepts auto-login attempts by trusting the success flag of an AuthenticationResult that was
 * obtained beforehand.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpSession;

public class AutoLoginAuthenticator extends AbstractAuthenticator {

    private AuthenticationResult authenticationResult;

    public AutoLoginAuthenticator(WorkflowPrincipal principal,
                                  HttpSession session, AuthenticationResult authenticationResult) {
        super(principal, session, LoginType.AUTOLOGIN);
        this.authenticationResult = authenticationResult;
    }

    @Override
    protected boolean canAuthenticate() {
        // Adds the domain prefix before the hook runs, so the hook and the later user lookup see
        // "domain/login" for domain logins.
        principal.setUsername(getLoginJoinedWithDomain());
        interceptor.beforeSystemLogin(principal, loginType);
        return authenticationResult.isSuccess();
    }

}
