/*
 * Login hooks that let a user sign in with an e-mail address in place of a user name. Each forward
 * hook first checks whether the typed name already belongs to a user and does nothing if it does.
 * Otherwise it looks the text up as an e-mail address and puts the owner's user name into the
 * principal. reverseBeforeSystemLogin turns a user name back into that user's e-mail address.
 */
package com.valdador.pwfl.security;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginByEmailInterceptor extends AuthenticationInterceptor {

    private static final Logger log = LoggerFactory.getLogger(LoginByEmailInterceptor.class);

    @Override
    public void beforeLdapLogin(WorkflowPrincipal principal) {
        User userByUserName = FinderFactory.getUserFinder().findByUserName(principal.getUsername());
        if (userByUserName != null) {
            return;
        }
        Optional<User> userByMail = FinderFactory.getUserFinder().findByEmail(principal.getUsername());
        if (userByMail.isPresent()) {
            String userName = userByMail.get().getUserName();
            // For LDAP the stored name is split at its last slash. corp/jdoe gives domain corp and
            // username jdoe, while a name with no slash is used whole and the domain is left as it
            // was.
            int slashIndex = userName.lastIndexOf("/");
            if (slashIndex > -1) {
                String domain = userName.substring(0, slashIndex);
                principal.setDomainName(domain);
                userName = userName.substring(slashIndex + 1);
            }
            principal.setUsername(userName);
        }
    }

    @Override
    public void beforeSystemLogin(WorkflowPrincipal principal, LoginType loginType) {
        log.info("Finding user by email {} in LoginByEmailInterceptor", principal.getUsername());
        User userByUserName = FinderFactory.getUserFinder().findByUserName(principal.getUsername(), true, new String[]{});
        if (userByUserName != null) {
            return;
        }
        Optional<User> userByMail = FinderFactory.getUserFinder().findByEmail(principal.getUsername());
        // Unlike the LDAP hook, the full stored name, slash included, becomes the username, and
        // the domain is not touched.
        userByMail.ifPresent(user -> {
            log.info("Username changed by LoginByEmailInterceptor {} -> {}", principal.getUsername(), user.getUserName());
            principal.setUsername(user.getUserName());
        });
    }

    @Override
    public void reverseBeforeSystemLogin(WorkflowPrincipal principal, LoginType loginType) {
        log.info("Finding user e-mail by username {} in LoginByEmailInterceptor", principal.getUsername());
        // Any principal whose name matches a user gets that user's e-mail back. So after
        // beforeSystemLogin has changed an e-mail address to jdoe, this step turns it back into
        // the address.
        User userByUserName = FinderFactory.getUserFinder().findByUserName(principal.getUsername());
        if (userByUserName != null) {
            log.info("Username restore by LoginByEmailInterceptor {} -> {}", principal.getUsername(), userByUserName.getEmail());
            principal.setUsername(userByUserName.getEmail());
        }
    }
}
