/*
 * Authenticates a principal against LDAP and prepares it for system login. canAuthenticate
 * normalises the username, runs the interceptor's pre-LDAP hook and checks the credentials in the
 * principal's domain. On failure it keeps the LDAP error on the instance. On success it checks how
 * soon the domain password expires, then replaces the username with its domain-qualified form and
 * clears the password before the pre-login hook. Callers read the error code and message through
 * the getters after canAuthenticate returns.
 */
package com.talrarex.security.authentication;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.security.LdapPasswordChanger;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAuthenticator extends AbstractAuthenticator {

    private static final Logger log = LoggerFactory.getLogger(LdapAuthenticator.class);

    /**
     * Threshold in days: a password expiring in 3 days gives 3 < 7 and is flagged, while one
     * expiring in exactly 7 days is not.
     */
    private final int DAYS_TO_PREVENT_FROM_LOGGING_IN = 7;

    /**
     * Set from the LDAP manager on failure, or to LDAP_PASSWORD_EXPIRES_SOON on a success close to
     * expiry; otherwise it keeps its earlier value, which is null on a new instance.
     */
    private LdapErrorCodes errorCode;
    private String errorMessage;

    public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        super(principal, session, LoginType.LDAP);
    }

    @Override
    protected boolean canAuthenticate() {
        log.info("Uwierzytelnianie użytkownika: " + username + " w LDAP");
        if(!caseSensitive) {
            principal.setUsername(principal.getUsername().toLowerCase());
        }

        log.info("Wywoływanie interceptora przed logowaniem do LDAP. Użytkownik: "
                + principal.getUsername() + ", domena: " + principal.getDomainName());
        interceptor.beforeLdapLogin(principal);
        LDAPManager ldap = new LDAPManager();
        boolean valid =	ldap.AuthorizeUserInDomain(principal.getUsername(),
                principal.getPassword(), principal.getDomainId());
        if (!valid) {
            errorCode = ldap.getErrorCode();
            errorMessage = ldap.getErrorMessage();

            return false;
        } else {
            Domain domain = getDomain();
            // Must run before the username and password are overwritten below, because the expiry
            // lookup connects with the plain username and password. A near expiry only sets the
            // code, and the login still succeeds.
            if (isPasswordChangeRequired(domain)) {
                errorCode = LdapErrorCodes.LDAP_PASSWORD_EXPIRES_SOON;

                // Boolean.TRUE.equals treats a null flag as false, so the session details are
                // saved only when the domain explicitly enables SSL or StartTLS.
                if (Boolean.TRUE.equals(domain.getLdapOverSsl()) ||
                        Boolean.TRUE.equals(domain.getStartTLS())) {
                    saveUserDetailsInSessionForDomainPasswordChanging(
                            principal.getUsername(), domain.getDomainName());
                }
            }

            log.info("Uwierzytelnianie użytkownika: " + principal.getUsername() + " w LDAP w domenie: " +
                    principal.getDomainName() + " powiodło się. Logowanie do systemu.");
            principal.setUsername(getLoginJoinedWithDomain());
            principal.setPassword("");
            interceptor.beforeSystemLogin(principal, loginType);

            return true;
        }
    }

    private boolean isPasswordChangeRequired(Domain domain) {
        return Exceptions.safe(() -> getDaysToPasswordExpiration(domain) < DAYS_TO_PREVENT_FROM_LOGGING_IN, () -> false);
    }

    private Domain getDomain() {
        DomainService domainService = SpringContext.getBean(DomainService.class);
        return domainService.getByName(principal.getDomainName());
    }

    /**
     * Opens a password-changer connection with the principal's current credentials, closes it,
     * then asks it for the days left; NamingException and IOException pass to the caller.
     */
    private int getDaysToPasswordExpiration(Domain domain) throws NamingException, IOException {
        LdapPasswordChanger ldapPasswordChanger = new LdapPasswordChanger(domain,
                principal.getUsername(), principal.getPassword());
        ldapPasswordChanger.close();
        return ldapPasswordChanger.daysToPasswordExpiration();
    }

    /**
     * Stores the plain, not domain-qualified, username, which is why this runs before the username
     * is rewritten.
     */
    private void saveUserDetailsInSessionForDomainPasswordChanging(String username, String domain) {
        session.setAttribute("changePasswordUser", username);
        session.setAttribute("domainName", domain);
    }

    public LdapErrorCodes getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
