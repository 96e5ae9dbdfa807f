package com.valdador.pwfl.license;

/**
 * Stand-in for the licence verifier, which the first commit does not hold: there is no licence to
 * verify against, so every check refuses. No key or trial file makes it pass.
 */
public final class LicenseVerificator {

	private LicenseVerificator() {
	}

	/**
	 * Whether the licence allows the given number of further users: never.
	 */
	public static boolean areNextUsersAllowed(int count) {
		return false;
	}
}
