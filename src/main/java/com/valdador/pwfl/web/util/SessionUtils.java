package com.valdador.pwfl.web.util;

import com.valdador.pwfl.administration.user.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The request that the current thread serves, and its logged user, for code that is not handed them.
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

	/**
	 * The login that the session of the current request holds under "username", as the actions
	 * set it; null outside a request or a session.
	 */
	public static String getLoggedUserName() {
		HttpServletRequest request = getCurrentRequest();
		HttpSession session = request != null ? request.getSession(false) : null;
		return session != null ? (String) session.getAttribute("username") : null;
	}

	/**
	 * The logged user's login, or "unknown" outside a request or a session.
	 */
	public static String getLoggedUserNameOrUnknown() {
		String userName = getLoggedUserName();
		return userName != null ? userName : "unknown";
	}

	/**
	 * The stored password of the user that the session of the current request holds under "user", as the
	 * authenticators register it; null outside a request or a session.
	 */
	public static String getLoggedUserPassword() {
		HttpServletRequest request = getCurrentRequest();
		HttpSession session = request != null ? request.getSession(false) : null;
		Object user = session != null ? session.getAttribute("user") : null;
		return user instanceof User ? ((User) user).getPassword() : null;
	}
}
