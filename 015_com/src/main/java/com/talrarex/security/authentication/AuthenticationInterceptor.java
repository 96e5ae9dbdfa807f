package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * Klasa umożliwiająca ingerencję w procesie uwierzytelniania użytkownika. Uruchamiana na kliku etapach.
 * Każdy etap uwierzytelniania posiada swój wskaźnik - beforeLdapLogin, beforeSystemLogin, afterLogin.
 * Jeśli jedna z funkcji rzuci wyjątkiem logowanie zostanie przerwane.
 * Każda funkcja otrzymuje obiekt WorkflowPrincipal z danymi obecnego użytkownika.
 *
 */
public class AuthenticationInterceptor {

	private static final Logger log = Logger.getLogger(AuthenticationInterceptor.class);
	
	private static AuthenticationInterceptor singleton = new AuthenticationInterceptor(); 
	private static Class<AuthenticationInterceptor> interceptor = null;
	private static boolean isSingleton = false;
	
	static {
		isSingleton = SystemProperties.getBoolean(DefinedSystemParameter.AUTHENTICATION_INTERCEPTORCLASSSINGLETON);
		String interceptorClass = SystemProperties.getString(DefinedSystemParameter.AUTHENTICATION_INTERCEPTORCLASS);
		if (StringUtils.isNotBlank(interceptorClass)) {
			try {
				PlusClassLoader classLoader = new PlusClassLoader();
				interceptor = (Class<AuthenticationInterceptor>) classLoader.loadClass(interceptorClass);
				singleton = interceptor.newInstance();
			} catch (Exception e) {
				log.error("Parametr 'Authentication.InterceptorClass' w pliku konfiguracyjnym jest niepoprawny!", e);
			} 
		}
	}
	
	/**
	 * Authentication typy.
	 *
	 */
	public enum LoginType {
		SSO, LDAP, PLUSWORKFLOW, UNIVERSAL_PASSWORD
	};
	
	public static AuthenticationInterceptor getInterceptor() {
		if (isSingleton) {
			return singleton;
		} else {
			return newInstance();
		}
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

	/**
	 * Wskaźnik uruchamiany przed przekazywaniem danych do LDAP.
	 *
	 * @param principal
	 *            Obiekt typu WorkflowPrincipal
	 */
	public void beforeLdapLogin(final WorkflowPrincipal principal) {
	}

	/**
	 * Wskaźnik uruchamiany przed logowaniem użytkownika w systemie.
	 *
	 * @param principal
	 *            Obiekt typu WorkflowPrincipal
	 */
	public void beforeSystemLogin(final WorkflowPrincipal principal, LoginType loginType) {
	}

	/**
	 * Wskaźnik uruchamiany po zalogowaniu użytkownika w systemie.
	 *
	 * @param principal
	 *            Obiekt typu WorkflowPrincipal
	 */
	public void afterLogin(final WorkflowPrincipal principal, LoginType loginType) {
	}

}
