/*
 * Passes a login username through the global authentication interceptor, in either the forward or
 * the reverse before-login step, and returns the username that results.
 */
package com.valdador.pwfl.administration.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.plugin.framework.service.Provides;

import org.springframework.stereotype.Service;

@Service
@Provides(AuthenticationInterceptorService.class)
public class AuthenticationInterceptorServiceImpl implements AuthenticationInterceptorService {

    @Override
    public String runBeforeSystemLogin(String username, LoginType loginType) {
        // The interceptor comes from a static lookup on each call, not from injection.
        AuthenticationInterceptor interceptor = AuthenticationInterceptor.getInterceptor();
        // The username is wrapped in a principal the interceptor can act on; the value returned is
        // read back from that principal after the call.
        WorkflowPrincipal workflowPrincipal = new WorkflowPrincipal(username, "");
        interceptor.beforeSystemLogin(workflowPrincipal, loginType);

        return workflowPrincipal.getUsername();
    }

    @Override
    public String runReverseBeforeSystemLogin(String username, LoginType loginType) {
        AuthenticationInterceptor interceptor = AuthenticationInterceptor.getInterceptor();
        WorkflowPrincipal workflowPrincipal = new WorkflowPrincipal(username, "");
        interceptor.reverseBeforeSystemLogin(workflowPrincipal, loginType);

        return workflowPrincipal.getUsername();
    }
}
