package com.valdador.pwfl.web.security;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AbstractAuthenticator.InternalAuthenticationResult;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.server.ResponseStatusException;

/**
 * Signs a user in with a name, a password and the chosen domain (none: the system itself) through
 * the program's authenticators, and registers an accepted login in the session of the current
 * request.
 */
@Component
public class UserAuthorization {

    @Autowired
    private DomainService domainService;

    /**
     * @return the name of the user signed in
     * @throws ResponseStatusException (401) when the login is refused
     */
    public String authorizeUser(String userName, String password, Long domainId, HttpSession session) {
        WorkflowPrincipal principal = new WorkflowPrincipal(userName, password);
        if (domainId != null) {
            Domain domain = domainService.getDomain(domainId);
            principal.setDomainId(domainId.toString());
            principal.setDomainName(domain.getDomainName());
        }
        InternalAuthenticationResult result = AuthenticatorFactory.getAuthenticator(principal, session).authenticate();
        if (!result.authenticated()) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Login refused: " + userName);
        }
        // the login's request and response: the session is renewed and the new CSRF token sent back
        ServletRequestAttributes current = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        result.registrateInSession(current.getRequest(), current.getResponse());
        return result.getUser().getUserName();
    }
}
