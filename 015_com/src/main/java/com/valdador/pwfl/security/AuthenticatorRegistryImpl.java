/*
 * Maps each provider name to one Authenticator in a concurrent map, so registration, removal and
 * lookup can come from different threads without outside locking. getAllAuthenticators returns a
 * new list, so callers can iterate it while the registry changes.
 */
package com.valdador.pwfl.security;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class AuthenticatorRegistryImpl implements AuthenticatorRegistry {

	private static final Logger log = LoggerFactory.getLogger(AuthenticatorRegistryImpl.class);
	private Map<String, Authenticator> authenticators = Maps.newConcurrentMap();

	@Override
	public void registerAuthenticator(String provider, Authenticator authenticator) {
		Assert.hasText(provider, "Authenticator provider must be specified.");
		Assert.notNull(authenticator, "You cannot register NULL authenticator.");
		// putIfAbsent checks and inserts in one atomic step. Of two concurrent registrations for
		// the same provider, one wins and the other throws, leaving the first authenticator in
		// place.
		if (authenticators.putIfAbsent(provider, authenticator) != null) {
			throw new RuntimeException("Authenticator for provider " + provider + " has already been registered.");
		}
		log.debug("Authenticator [{}] was registered.", provider);
	}

	@Override
	public void unregisterAuthenticator(String provider) {
		Assert.hasText(provider, "Authenticator provider must be specified.");
		// Removing a provider that is not registered does nothing.
		authenticators.remove(provider);
	}

	@Override
	public Authenticator getAuthenticator(String provider) {
		// Returns null for an unknown provider.
		return authenticators.get(provider);
	}

	@Override
	public List<Authenticator> getAllAuthenticators() {
		return new ArrayList<>(authenticators.values());
	}

}
