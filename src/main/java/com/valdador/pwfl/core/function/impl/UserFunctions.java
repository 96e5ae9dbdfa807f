/*
 * Looks up a user's full name by user name through the injected UserService.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.core.function.Function.FunctionAccessibility;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import org.springframework.beans.factory.annotation.Autowired;

@Functions
public class UserFunctions {

	/**
	 * This field is set only when Spring autowires the instance; otherwise userFullName throws
	 * NullPointerException.
	 */
	@Autowired
	private UserService userService;

	@Function(accessibility = FunctionAccessibility.SERVER)
	public String userFullName(String userName) {
		User user = userService.getUser(userName);
		if (user == null) {
			// An unknown user name gives null rather than an exception.
			return null;
		}

		return user.getFullName();
	}

}
