package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Fabryka odpowiadająca za tworzenie obiektów reprezentujących uwierzytelnianie użytkowników.
 *
 */
public class AuthenticatorFactory {
	
	/**
	 * 	Zwraca obiekt Authenticator dla StandardAuthenticator lub LdapAuthenticator, w zależności od typu domeny.
	 * 
	 * @param principal
	 * 		Obiekt typu WorkflowPrincipal.
	 * @param session
	 * 		Obiekt HttpSession. 
	 */
	public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		return getAuthenticator(principal, session, null);
	}
	
	public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationResult authenticationResult) {
		if(authenticationResult != null) {
			return new SsoAuthenticator(principal, session, authenticationResult);
		}
		boolean isExternalDomain = !StringUtils.isBlank(principal.getDomainName()) && !"plusworkflow".equals(principal.getDomainName());
		if(isExternalDomain) {
			return new LdapAuthenticator(principal, session);
		} else {
			return new StandardAuthenticator(principal, session);
		}
	}
}
