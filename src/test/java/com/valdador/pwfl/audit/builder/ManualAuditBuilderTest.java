/*
 * Writes an audit entry through the builder with its type, user, start and stop times, success
 * flag and parameters. It then reads the row back from pm_audit by user and checks the type, the
 * duration, the success flag and the joined parameters.
 */
package com.valdador.pwfl.audit.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * An audit entry written by the code lands in pm_audit with its parameters joined as the readers
 * split them.
 */
class ManualAuditBuilderTest {

	@Test
	void anEntryIsStoredWithItsDurationAndParameters() {
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:database-context.xml")) {
			// A user unique to this run, so the WHERE clause finds only this entry.
			String user = "audit_" + System.nanoTime();
			// LinkedHashMap keeps insertion order, so the joined parameters have a fixed order.
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("fileExtension", "pdf");
			params.put("exportTitle", "Raport");
			// Duration is stop minus start: 3500 - 1000 = 2500 ms.
			ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_EXPORT).username(user)
					.started(new Date(1000)).stopped(new Date(3500)).success(true).params(params).build().log();

			Map<String, Object> row = new NamedParametersQuery("SELECT audittype, auditduration, auditsuccess, auditparams FROM pm_audit"
					+ " WHERE userid = :user", Map.of("user", user), null).list(0, 1).get(0);
			assertEquals("AUDIT_EXPORT", row.get("audittype"));
			assertEquals(2500L, ((Number) row.get("auditduration")).longValue());
			assertEquals(Boolean.TRUE, row.get("auditsuccess"));
			// Each key=value pair is joined by @AUDIT_PARAM@ in insertion order.
			assertEquals("fileExtension=pdf@AUDIT_PARAM@exportTitle=Raport", row.get("auditparams"));
		}
	}
}
