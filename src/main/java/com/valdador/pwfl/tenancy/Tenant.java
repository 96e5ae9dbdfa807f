package com.valdador.pwfl.tenancy;

import java.util.Objects;

/**
 * A client of the installation, with its own database, known by its identifier.
 */
public class Tenant {

	private final String identifier;

	public Tenant(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Tenant tenant && Objects.equals(identifier, tenant.identifier);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(identifier);
	}

	@Override
	public String toString() {
		return identifier;
	}
}
