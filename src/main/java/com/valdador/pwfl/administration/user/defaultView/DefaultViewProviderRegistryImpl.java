/*
 * Holds default view providers in a concurrent map keyed by string. After Spring builds the bean,
 * prepare collects every DefaultViewProvider bean from the application context and registers each
 * under its class name. Callers may later add, replace or remove providers by key, and getAll
 * returns a list built from the current values.
 */
package com.valdador.pwfl.administration.user.defaultView;

import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.plugin.framework.defaultView.DefaultViewProviderRegistry;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
class DefaultViewProviderRegistryImpl extends ApplicationObjectSupport implements DefaultViewProviderRegistry {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * ConcurrentHashMap lets registration run alongside reads, and it throws NullPointerException
     * for a null key, which registerProvider does not check.
     */
    private final Map<String, DefaultViewProvider> providers = new ConcurrentHashMap<>();

    @PostConstruct
    void prepare() {
        // This local map is keyed by bean name and shadows the field; entries are re-keyed by
        // implementation class name.
        Map<String, DefaultViewProvider> providers = getApplicationContext().getBeansOfType(DefaultViewProvider.class);
        for (DefaultViewProvider provider : providers.values()) {
            registerProvider(provider.getClass().getName(), provider);
        }
    }

    @Override
    public List<DefaultViewProvider> getAll() {
        // Returns an unmodifiable list whose order follows map iteration, so providers come back
        // in no defined order.
        return providers.values().stream().toList();
    }

    public Optional<DefaultViewProvider> findByKey(String key) {
        Assert.hasText(key, "Key must not be empty");
        return Optional.ofNullable(providers.get(key));
    }

    public void registerProvider(String key, DefaultViewProvider provider) {
        Assert.notNull(provider, "Provider must not be null");
        logger.info("Registering provider [{}:{}] in registry", key, provider.getClass().getName());
        // A duplicate key replaces the earlier provider; the warning is the only signal.
        if (providers.put(key, provider) != null) {
            logger.warn("Provider with key [{}] is already registered within DefaultViewProviderRegistry", key);
        }
    }

    public void unregisterProvider(String key) {
        Assert.notNull(key, "Key must not be null");
        logger.info("Unregistering provider with key [{}] from registry", key);
        // Removing an unknown key changes nothing and only logs a warning.
        if (providers.remove(key) == null) {
            logger.warn("Provider with key [{}] was not registered within DefaultViewProviderRegistry", key);
        }
    }
}
