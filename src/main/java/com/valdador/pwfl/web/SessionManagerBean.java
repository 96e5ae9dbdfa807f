/*
 * Spring bean that forwards a user's session invalidation to the static SessionManager, so callers
 * can inject it.
 */
package com.valdador.pwfl.web;

import com.talrarex.util.SessionManager;

import org.springframework.stereotype.Component;

@Component
public class SessionManagerBean {

    public void invalidateSession(String userName, boolean checkForAdminSession) {
        SessionManager.invalidateSession(userName, checkForAdminSession);
    }
}
