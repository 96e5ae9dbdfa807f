/*
 * Checks a principal's credentials against a directory domain and records the LDAP error code when
 * the check fails. On success it rewrites the principal and calls the interceptor again before
 * system login.
 */
package com.talrarex.security.authentication;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class LdapAuthenticator extends AbstractAuthenticator {

	private Logger log = Logger.getLogger(LdapAuthenticator.class);
	
	private LdapErrorCodes errorCode;

	public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		super(principal, session, AuthenticationInterceptor.LoginType.LDAP);
	}
	
	@Override
	protected boolean canAuthenticate() {
		
		log.debug("Uwierzytelnianie użytkownika: " + username + " w LDAP");
		// When logins are case-insensitive, the username is lowercased before the interceptor and
		// the directory see it, so both receive the same form.
		if(!caseSensitive) {
			principal.setUsername(principal.getUsername().toLowerCase());
		}
		log.debug("Wywoływanie interceptora przed logowaniem do LDAP. Użytkownik: " + principal.getUsername() + ", domena: " + principal.getDomainName());
		interceptor.beforeLdapLogin(principal);
		LDAPManager ldap = new LDAPManager();
		boolean valid = ldap.AuthorizeUserInDomain(principal.getUsername(), principal.getPassword(), principal.getDomainId());
		if(!valid) {
			errorCode = ldap.getErrorCode();
			return false;
		} else {
			log.debug("Uwierzytelnianie użytkownika: " + principal.getUsername() + " w LDAP w domenie: " + principal.getDomainName() + " powiodło się. Logowanie do systemu.");
			// After a successful check, the username becomes the login joined with its domain and
			// the password is blanked, so the principal passed to the interceptor carries no
			// password.
			principal.setUsername(getLoginJoinedWithDomain());
			principal.setPassword("");
			interceptor.beforeSystemLogin(principal, loginType);
			return true;
		}
	}

	/**
	 * Stays null until an attempt fails, and a later successful attempt does not reset it.
	 */
	public LdapErrorCodes getErrorCode() {
		return errorCode;
	}
	
}
