package com.valdador.pwfl.security;

import java.util.List;

/**
 * Registry interface for {@link Authenticator}'s. Each authenticator must be
 * registered with <b>unique</b> provider name.
 */
public interface AuthenticatorRegistry {

	/**
	 * Registers authenticator for particular provider.
	 * 
	 * @param provider
	 *            name (must be not empty and unique)
	 * @param authenticator
	 *            implementation (must be not null)
	 */
	void registerAuthenticator(String provider, Authenticator authenticator);

	/**
	 * Unregisters authenticator with provider name equal to {@code provider}
	 * argument.
	 * 
	 * @param provider
	 *            name (must be not empty)
	 */
	void unregisterAuthenticator(String provider);

	/**
	 * Returns {@link Authenticator} for provider.
	 * 
	 * @return {@link Authenticator} for provider with name
	 *         {@code provider} or {@code null} if there is no registered
	 *         authenticator for particular provider name.
	 */
	Authenticator getAuthenticator(String provider);

	/**
	 * Returns all registered authenticators.
	 */
	List<Authenticator> getAllAuthenticators();
}
