/*
 * Finishes a login whose outcome was decided by an earlier SSO step, passed in as an
 * AuthenticationResult.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpSession;

public class SsoAuthenticator extends AbstractAuthenticator {

    private AuthenticationResult authenticationResult;

    public SsoAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationResult result) {
        super(principal, session, LoginType.SSO);
        this.authenticationResult = result;
    }

    @Override
    protected boolean canAuthenticate() {
        // The username is qualified and the interceptor runs before the result is read, so both
        // happen even when the SSO result reports failure.
        principal.setUsername(getLoginJoinedWithDomain());
        interceptor.beforeSystemLogin(principal, loginType);
        return authenticationResult.isSuccess();
    }
}
