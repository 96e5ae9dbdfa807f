/*
 * Authenticates a domain user against LDAP before the shared user lookup runs. canAuthenticate
 * optionally lower-cases the name, calls the interceptor's beforeLdapLogin hook, then checks the
 * credentials with LDAPManager for the principal's domain id. On failure it keeps LDAP's error
 * code and message for callers to read. On success it rewrites the principal to domain/username,
 * clears the password and calls beforeSystemLogin.
 */
package com.talrarex.security.authentication;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor.LoginType;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 *
 * Klasa uwierzytelnienia dla serwerów LDAP. Implementuje 'canAuthenticate()', która sprawdza czy możliwe jest zalogowanie do LDAP.
 *
 */
public class LdapAuthenticator extends AbstractAuthenticator {

	private Logger log = Logger.getLogger(LdapAuthenticator.class);
	private LdapErrorCodes errorCode;
	private String errorMessage;

	public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		super(principal, session, LoginType.LDAP);
	}

	@Override
	protected boolean canAuthenticate() {
		log.debug("Uwierzytelnianie użytkownika: " + username + " w LDAP");
		// Konwertowanie loginu na LowerCase dla LDAP
		if (!caseSensitive) {
			// Lower-casing happens before the interceptor sees the name, so the hook receives the
			// normalised form.
			principal.setUsername(principal.getUsername().toLowerCase());
		}
		// call before ldap login in interceptor
		log.debug("Wywoływanie interceptora przed logowaniem do LDAP. Użytkownik: " + principal.getUsername() + ", domena: " + principal.getDomainName());
		interceptor.beforeLdapLogin(principal);
		// uwierzytelnienie w ldap
		LDAPManager ldap = new LDAPManager();
		boolean valid = ldap.AuthorizeUserInDomain(principal.getUsername(), principal.getPassword(), principal.getDomainId());
		if (!valid) {
			// Error details are set only on failure and stay null after a successful check.
			errorCode = ldap.getErrorCode();
			errorMessage = ldap.getErrorMessage();
			return false;
		}
		log.debug("Uwierzytelnianie użytkownika: " + principal.getUsername() + " w LDAP w domenie: " + principal.getDomainName() + " powiodło się. Logowanie do systemu.");
		principal.setUsername(getLoginJoinedWithDomain());
		// The password is cleared only after LDAP accepted it. The universal-password check runs
		// only when this method returns false, so that check still sees the typed password.
		principal.setPassword("");
		// call interceptor before system login
		interceptor.beforeSystemLogin(principal, loginType);

		return true;
	}

	public LdapErrorCodes getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
