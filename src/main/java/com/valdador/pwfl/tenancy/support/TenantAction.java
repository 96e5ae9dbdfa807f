/*
 * Runs a Runnable with TenancyContext switched to one tenant, a list of tenants, the default
 * database or the registered tenants. Each method puts back the tenant that was active before, or
 * clears the context if there was none. The single instance is kept in a static field so code
 * outside Spring can reach it through get().
 */
package com.valdador.pwfl.tenancy.support;

import com.valdador.pwfl.tenancy.TenancyContext;
import com.valdador.pwfl.tenancy.Tenant;
import com.valdador.pwfl.tenancy.TenantRegistry;
import com.valdador.pwfl.tenancy.config.Configuration;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 *         Klasa ułatwiająca uruchamianie funckji w kontekście wybranej bazy.
 */
@Component
public class TenantAction {

    private static TenantAction instance;
    @Autowired
    private TenantRegistry tenantRegistry;

    public TenantAction() {
        // A second construction fails this assertion, so only one instance can exist; get()
        // returns null until it has been built.
        Assert.isNull(instance);
        instance = this;
    }

    public static TenantAction get() {
        return instance;
    }

    /**
     * The real tenant is read first so that the finally block can restore it even when the
     * runnable throws.
     */
    public void tenant(final String tenant, final Runnable runnable) {
        Tenant initial = TenancyContext.getRealTenant();
        try {
            TenancyContext.setTenant(tenant);
            runnable.run();
        } finally {
            if (initial == null) {
                TenancyContext.clear();
            } else {
                TenancyContext.setTenant(initial);
            }
        }
    }

    public void tenants(final Collection<String> tenants, final Runnable runnable) {
        // Each call restores the original tenant before the next one starts; an exception from one
        // tenant stops the rest.
        for (String tenant : tenants) {
            tenant(tenant, runnable);
        }
    }

    public void defaultTenant(final Runnable runnable) {
        tenant(
                Configuration.getInstance().getDefaultDatabase(),
                runnable
        );
    }

    public void everyTenant(final Runnable runnable) {
        Tenant initial = TenancyContext.getRealTenant();
        try {
            for (Tenant tenant : tenantRegistry.getTenants()) {
                // Tenants whose client configuration is marked unsynchronized are skipped.
                if (!Configuration.getInstance().getClient(tenant.getIdentifier()).isUnsynchronized()) {
                    TenancyContext.setTenant(tenant);
                    runnable.run();
                }
            }
        } finally {
            if (initial == null) {
                TenancyContext.clear();
            } else {
                TenancyContext.setTenant(initial);
            }
        }
    }

    public void everyNotDefaultTenant(final Runnable runnable) {
        Tenant initial = TenancyContext.getRealTenant();
        try {
            for (Tenant tenant : tenantRegistry.getTenants()) {
                // Skips the default database as well as unsynchronized clients.
                if (!tenant.getIdentifier().equals(
                        Configuration.getInstance().getDefaultDatabase()
                ) && !Configuration.getInstance().getClient(tenant.getIdentifier()).isUnsynchronized()) {
                    TenancyContext.setTenant(tenant);
                    runnable.run();
                }
            }
        } finally {
            if (initial == null) {
                TenancyContext.clear();
            } else {
                TenancyContext.setTenant(initial);
            }
        }
    }
}
