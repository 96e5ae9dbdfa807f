package com.valdador.pwfl.workflow.activity.transfer.replacement;

import lombok.Builder;
import lombok.Getter;

/**
 * The user data that a replacement compares and writes: the login and the full name.
 */
@Getter
@Builder
public class UserReplacementInfo {

	private final String username;
	private final String firstName;
	private final String lastName;

	/** The first and the last name, separated by a space. */
	public String getFullName() {
		return firstName + " " + lastName;
	}
}
