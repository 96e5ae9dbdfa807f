/*
 * Accepts a login already decided by an external SSO result. canAuthenticate joins the name with
 * the domain, runs the interceptor's beforeSystemLogin hook and returns the result's success flag;
 * the shared flow then looks up the user.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor.LoginType;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpSession;

public class SsoAuthenticator extends AbstractAuthenticator {
	
	private AuthenticationResult authenticationResult;

	public SsoAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationResult result) {
		super(principal, session, LoginType.SSO);
		authenticationResult = result;
	}

	@Override
	protected boolean canAuthenticate() {
		principal.setUsername(getLoginJoinedWithDomain());
		interceptor.beforeSystemLogin(principal, loginType);
		return authenticationResult.isSuccess();
	}

}
