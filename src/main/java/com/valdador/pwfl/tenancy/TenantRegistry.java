package com.valdador.pwfl.tenancy;

import com.valdador.pwfl.tenancy.config.Configuration;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The tenants of the installation: one for each client of the tenancy configuration.
 */
@Component
public class TenantRegistry {

	public Collection<Tenant> getTenants() {
		return Configuration.getInstance().getClientIdentifiers().stream().map(Tenant::new).collect(Collectors.toList());
	}
}
