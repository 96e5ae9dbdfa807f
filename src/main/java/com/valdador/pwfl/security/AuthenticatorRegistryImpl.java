/*
 * Keeps a concurrent map from provider key to Authenticator and allows at most one authenticator
 * per key.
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

        // putIfAbsent checks and inserts in one atomic step, so of two concurrent registrations
        // for the same key only one succeeds and the other throws.
        if (authenticators.putIfAbsent(provider, authenticator) != null) {
            throw new RuntimeException("Authenticator for provider " + provider + " has already been registered.");
        }
        log.info("Authenticator [{}] was registered.", provider);
    }

    @Override
    public void unregisterAuthenticator(String provider) {
        Assert.hasText(provider, "Authenticator provider must be specified.");
        // Removing a key that was never registered does nothing.
        authenticators.remove(provider);
    }

    @Override
    public Authenticator getAuthenticator(String provider) {
        // Returns null for an unknown provider.
        return authenticators.get(provider);
    }

    @Override
    public List<Authenticator> getAllAuthenticators() {
        // Copies the values into a new list, so changing that list does not change the registry.
        // The order follows the map and is not fixed.
        return new ArrayList<Authenticator>(authenticators.values());
    }

}
