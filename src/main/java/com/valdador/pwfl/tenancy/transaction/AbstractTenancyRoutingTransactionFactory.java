/*
 * Keeps one transaction factory per tenant and returns the one for the tenant bound to the current
 * context. configure must run first: it takes every tenant from the Spring-managed TenantRegistry
 * and builds each factory through the subclass hook createFactory.
 */
package com.valdador.pwfl.tenancy.transaction;

import com.valdador.pwfl.tenancy.TenancyContext;
import com.valdador.pwfl.tenancy.Tenant;
import com.valdador.pwfl.tenancy.TenantRegistry;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

public abstract class AbstractTenancyRoutingTransactionFactory<T> {
    
    private final Map<Tenant, T> factories = new HashMap<>();
    
    protected abstract T createFactory(Tenant tenant, CallbackUtilities cus) throws RootException;
    
    protected void configure(CallbackUtilities cus) throws RootException {
        TenantRegistry registry = SpringContext.getBean(TenantRegistry.class);
        for (Tenant tenant : registry.getTenants()) {
            factories.put(tenant, createFactory(tenant, cus));
        }
    }
    
    public T getTransactionFactory() {
        T factory = factories.get(TenancyContext.getTenant());
        // A tenant added after configure ran, or a null current tenant, finds no entry and fails
        // here.
        if (factory == null) {
            throw new IllegalStateException("No TransactionFactory found for [" + TenancyContext.getTenant() + "]");
        }
        
        return factory;
    }
    
}
