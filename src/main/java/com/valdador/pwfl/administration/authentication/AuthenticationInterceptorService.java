package com.valdador.pwfl.administration.authentication;

/**
 * Runs the installed authentication interceptor on a user name, as the system login does, for
 * plug-ins that log users in by other ways.
 */
public interface AuthenticationInterceptorService {

    /**
     * @return the user name that the interceptor's beforeSystemLogin gives for this one
     */
    String runBeforeSystemLogin(String username, LoginType loginType);

    /**
     * @return the user name that the interceptor's reverseBeforeSystemLogin gives for this one
     */
    String runReverseBeforeSystemLogin(String username, LoginType loginType);
}
