package com.valdador.pwfl.tenancy;

import com.valdador.pwfl.tenancy.config.Configuration;

/**
 * The tenant whose database the current thread works in. Without one set, the thread works in the
 * default database.
 */
public class TenancyContext {

	private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

	public static void setTenant(String identifier) {
		setTenant(new Tenant(identifier));
	}

	public static void setTenant(Tenant tenant) {
		TENANT.set(tenant);
	}

	/** The tenant set for this thread, or null. */
	public static Tenant getRealTenant() {
		return TENANT.get();
	}

	/** The tenant set for this thread, else the default database's. */
	public static Tenant getTenant() {
		Tenant tenant = TENANT.get();
		return tenant != null ? tenant : new Tenant(Configuration.getInstance().getDefaultDatabase());
	}

	public static void clear() {
		TENANT.remove();
	}
}
