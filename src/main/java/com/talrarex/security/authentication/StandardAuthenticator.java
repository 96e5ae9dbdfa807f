/*
 * Authenticates against the system's own user store. canAuthenticate runs the pre-login
 * interceptor and succeeds when the base class's getUser(true) returns a user. The overridden
 * filter hook narrows candidate users to those whose stored password matches the digest of the
 * entered one.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.Exceptions;

import javax.servlet.http.HttpSession;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.utilities.MiscUtilities;

public class StandardAuthenticator extends AbstractAuthenticator {

    private static final Logger log = Logger.getLogger(StandardAuthenticator.class);

    public StandardAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        super(principal, session, LoginType.PLUSWORKFLOW);
    }

    @Override
    protected boolean canAuthenticate() {
        try {
            interceptor.beforeSystemLogin(principal, loginType);
            log.info("Uwierzytelnianie w systemie. Użytkownik: " + principal.getUsername());
            return getUser(true) != null;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    protected List<User> customFilterPotentialUsers(List<User> users) {
        return users.stream()
                .filter(user -> Exceptions.sneakyThrows(() -> StringUtils.equals(MiscUtilities.passwordDigest(principal.getPassword()), user.getPassword())))
                .collect(Collectors.toList());
    }
}
