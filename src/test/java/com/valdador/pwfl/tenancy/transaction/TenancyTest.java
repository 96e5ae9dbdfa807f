/*
 * Checks that tenant actions run code in the tenants they name and restore the tenant that was
 * current, even on an exception, and that the routing transaction factory hands out the factory of
 * the current tenant.
 */
package com.valdador.pwfl.tenancy.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.tenancy.TenancyContext;
import com.valdador.pwfl.tenancy.Tenant;
import com.valdador.pwfl.tenancy.TenantRegistry;
import com.valdador.pwfl.tenancy.support.TenantAction;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Work in the clients' databases, on the tests' tenancy.properties: clients test (the default),
 * archiwum (left out of synchronization) and oddzial.
 */
class TenancyTest {

	/**
	 * Shared by both tests: built once before them and closed after them.
	 */
	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(SpringContext.class, TenantRegistry.class, TenantAction.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void actionsRunInTheirTenantsAndRestoreTheFormer() {
		TenantAction action = TenantAction.get();
		List<String> seen = new ArrayList<>();
		// Logs the identifier of the tenant that is current at each run, so the list shows where
		// every action ran.
		Runnable record = () -> seen.add(TenancyContext.getTenant().getIdentifier());
		action.tenant("oddzial", record);
		// No tenant was set before the action, so none is left set after it.
		assertNull(TenancyContext.getRealTenant());
		TenancyContext.setTenant("archiwum");
		// The exception leaves the action unchanged, and the next assertion shows that archiwum
		// was still restored.
		assertThrows(IllegalStateException.class, () -> action.tenant("oddzial", () -> { throw new IllegalStateException(); }));
		assertEquals(new Tenant("archiwum"), TenancyContext.getRealTenant());
		action.everyTenant(record);
		action.everyNotDefaultTenant(record);
		action.defaultTenant(record);
		// Traced: oddzial from the first action; test and oddzial from every tenant, with archiwum
		// skipped; oddzial from the tenants other than the default; test as the default.
		assertEquals(List.of("oddzial", "test", "oddzial", "oddzial", "test"), seen);
		assertEquals(new Tenant("archiwum"), TenancyContext.getRealTenant());
		TenancyContext.clear();
	}

	@Test
	void transactionsGoToTheFactoryOfTheCurrentTenant() throws Exception {
		// Each factory is a string naming its tenant, so the assertions can see which one was
		// chosen.
		AbstractTenancyRoutingTransactionFactory<String> routing = new AbstractTenancyRoutingTransactionFactory<>() {
			@Override
			protected String createFactory(Tenant tenant, CallbackUtilities cus) {
				return "factory of " + tenant.getIdentifier();
			}
		};
		routing.configure(null);
		// No tenant is set here, so the routing falls to the default tenant, test.
		assertEquals("factory of test", routing.getTransactionFactory());
		TenancyContext.setTenant("nieznany");
		// A tenant with no factory makes the lookup fail rather than fall back to the default.
		assertThrows(IllegalStateException.class, routing::getTransactionFactory);
		TenancyContext.clear();
	}
}
