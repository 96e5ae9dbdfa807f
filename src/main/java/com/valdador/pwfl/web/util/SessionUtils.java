package com.valdador.pwfl.web.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The request that the current thread serves, for code that is not handed it.
 */
public class SessionUtils {

	/**
	 * The current request, or null outside a request.
	 */
	public static HttpServletRequest getCurrentRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes instanceof ServletRequestAttributes
				? ((ServletRequestAttributes) attributes).getRequest() : null;
	}
}
