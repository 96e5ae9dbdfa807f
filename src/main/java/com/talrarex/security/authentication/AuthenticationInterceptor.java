/*
 * Provides hooks that run around login; the methods in this base class do nothing, and a
 * configured subclass can replace them. A static initializer reads whether one shared instance is
 * used and which class name to load through PlusClassLoader. getInterceptor() returns the shared
 * instance in singleton mode and otherwise a new instance per call, falling back to this no-op
 * class when no class is configured or instantiation fails.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);

    private static AuthenticationInterceptor singleton = new AuthenticationInterceptor();

    /**
     * Stays null when the parameter is blank or loading fails; newInstance() then returns the base
     * class.
     */
    private static Class<AuthenticationInterceptor> interceptor = null;

    private static boolean isSingleton = false;

    static {
        isSingleton = SystemProperties.getBoolean(DefinedSystemParameter.AUTHENTICATION_INTERCEPTORCLASSSINGLETON);
        String interceptorClass = SystemProperties.getString(DefinedSystemParameter.AUTHENTICATION_INTERCEPTORCLASS);
        if (StringUtils.isNotBlank(interceptorClass)) {
            try {

                PlusClassLoader classLoader = new PlusClassLoader();
                interceptor = (Class<AuthenticationInterceptor>) classLoader.loadClass(interceptorClass);
                // If the constructor throws, interceptor is already set while singleton keeps the
                // base instance.
                singleton = interceptor.newInstance();

            } catch (Exception e) {
                log.error("Parametr 'Authentication.InterceptorClass' w pliku konfiguracyjnym jest niepoprawny!", e);
            }
        }
    }

    public static AuthenticationInterceptor getInterceptor() {
        if (isSingleton) {
            return singleton;
        }
        return newInstance();
    }

    private static AuthenticationInterceptor newInstance() {
        try {
            if (interceptor != null) {
                return interceptor.newInstance();
            }
        } catch (Exception e) {
            log.error("Nie udało się stworzyć instancji klasy 'Authentication.InterceptorClass'!", e);
            return new AuthenticationInterceptor();
        }
        return new AuthenticationInterceptor();
    }

    public void beforeLdapLogin(WorkflowPrincipal principal) {
    }

    public void beforeSystemLogin(WorkflowPrincipal principal, LoginType loginType) {
    }

    public void reverseBeforeSystemLogin(WorkflowPrincipal principal, LoginType loginType) {
    }

    public void afterLogin(WorkflowPrincipal principal, LoginType loginType) {
    }
}
