package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.util.SessionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Makes the logged user (the session's user name) the user context of each request that the
 * dispatcher serves, and releases it when the request ends.
 */
public class UserContextInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String userName = SessionUtils.getLoggedUserName();
        if (userName != null) {
            UserContext.activate(userName);
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        UserContext.deactivate();
    }
}
