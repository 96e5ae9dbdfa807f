package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserFinder;

/**
 * The program's finders for code that Spring does not create: each one is the root context's
 * bean of its type.
 */
public class FinderFactory {

	public static UserFinder getUserFinder() {
		return SpringContext.getBean(UserFinder.class);
	}
}
