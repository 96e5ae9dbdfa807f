/*
 * Starts the full web application context, seeds a client firm, a transaction, a column setting
 * and two contractors in the WAPRO schema, and removes them after all tests. Each tool is run by
 * wrapping it in a fresh one-tool process package, starting it with the given variables and
 * reading the process variables back. Data choosers are called by reflection instead. The booking
 * tools are expected to fail once they reach WAPRO's procedures.
 */
package com.valdador.pwfl.util.extension.P0066;

import static com.valdador.pwfl.workflow.WorkflowTestContext.fields;
import static com.valdador.pwfl.workflow.WorkflowTestContext.startProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.toolProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.util.PSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 029_valdador's P0066 tools that read the accounting system (WAPRO) through the prefix that PlusWorkflow.conf ships
 * (WAPRO_DB_NAME, the schema of schema/039_wapro.sql), run by the engine's Java class tool agent in a process.
 */
class AccountingSystemJobsTest {

	/**
	 * If the remainder of nanoTime by 100_000 is 4321, the client is "3904321"; it must parse as
	 * an int for p0066_kolumny.
	 */
	private static final String CLIENT = Long.toString(3_900_000 + System.nanoTime() % 100_000);
	/**
	 * The process id prefix; the counter makes each run's process unique.
	 */
	private static final String RUN = "i39" + CLIENT;
	private static XmlWebApplicationContext root;
	private static JdbcTemplate jdbc;
	private static int processes;

	@BeforeAll
	static void start() {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		jdbc.update("insert into wapro.waapi_v_fk_firma values (?, '123-456-32-18', 'klient')", CLIENT);
		jdbc.update("insert into wapro.transakcja values (7, ?)", CLIENT);
		jdbc.update("insert into p0066_kolumny values (?, '13')", Integer.parseInt(CLIENT));
		// Contractor 12 has a NIP containing 98765 once its dashes are removed, while contractor
		// 13's does not.
		jdbc.update("insert into wapro.waapi_v_fk_kontrahent (k_id, k_kod, k_nip, k_nazwa, f_id) values (12, 12, '987-65-43-210', 'Dostawca', ?),"
				+ " (13, 13, '111', 'Inny', ?)", CLIENT, CLIENT);
	}

	@AfterAll
	static void stop() {
		// Deletes by the same client id as the seed, then closes the context.
		jdbc.update("delete from wapro.waapi_v_fk_firma where f_id = ?", CLIENT);
		jdbc.update("delete from wapro.transakcja where id_firmy = ?", CLIENT);
		jdbc.update("delete from p0066_kolumny where id = ?", Integer.parseInt(CLIENT));
		jdbc.update("delete from wapro.waapi_v_fk_kontrahent where f_id = ?", CLIENT);
		root.close();
	}

	/**
	 * Takes the next process number, uploads a package that declares the variables as fields and
	 * calls the tool with the given parameters, starts it, and returns its variables.
	 */
	private static Map<String, Object> run(String tool, Map<String, Object> variables, String... parameters) {
		String process = RUN + processes++;
		upload(process + "_pkg", toolProcess(process, fields(variables), tool, parameters));
		return ServiceFactory.getProcessService().getProcessContext(startProcess(process, variables));
	}

	@Test
	void theClientsNipIsReadFromTheAccountingSystemsFirms() {
		Map<String, Object> invoice = new HashMap<>(Map.of("id_klienta", CLIENT, "id_wystawcy", "", "id_nabywcy", "5",
				"rodzaj_dokumentu", "Sprzedaż", "status_pobrania_kodu", ""));
		String tool = "com.valdador.util.extension.P0066.invoices.PobranieKoduKontrahenta";
		Map<String, Object> context = run(tool, invoice, "processId", "activityId");
		assertEquals("OK", context.get("status_pobrania_kodu"));
		// The binder number begins with the client id and a slash.
		assertTrue(((String) context.get("numer_segregatora")).startsWith(CLIENT + "/"));
		invoice.put("id_klienta", CLIENT + "0");
		// "3904321" becomes "39043210", a firm that is not there, so the status is ERROR.
		assertEquals("ERROR", run(tool, invoice, "processId", "activityId").get("status_pobrania_kodu"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void theInvoicesPartiesAreChosenFromTheClientsContractorsByTheirPlainNip() {
		// Calls getDataChooserResult by reflection with the parameter types listed, passing the
		// query "98765" and the client id in the parameters map.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) new PlusClassLoader().executeClassMethod(
				"com.valdador.util.extension.P0066.datachoosers.GetWystawcaNabywca", "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", new HashMap<>(Map.of("GetDataChooserContentServlet_parameter_query", "98765", "id_klienta", CLIENT)),
						new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		// Null columns are dropped from each row first, so only the non-null values must match;
		// only contractor 12 comes back.
		assertEquals(List.of(Map.of("nip", "987-65-43-210", "kod", "12", "id_wystawcy_nabywcy", "12", "nazwa", "Dostawca", "kod_kraju", "PL")),
				rows.stream().map(row -> { row.values().removeIf(value -> value == null); return row; }).toList());
	}

	@Test
	void theBookingToolsRunUpToTheAccountingSystemsStoredProcedures() {
		// each books through WAPRO's procedures, called as T-SQL (DECLARE @id ...; EXEC ...), which PostgreSQL does not run
		Map<String, Object> settlement = new HashMap<>(Map.of("id_klienta", CLIENT, "data_rozliczenia", "2026-11-30", "waluta", "PLN",
				"opis_pozycji", "dieta", "konto_ma", "240", "konto_wn", "401", "kwota_ma", "45", "kwota_wn", "45", "waluta_pozycji", "PLN"));
		settlement.putAll(Map.of("opis_linii", "dieta", "kwota_brutto_w_pln", "45", "kod_kontrahenta", "12", "zwiazany_z_vat", "NIE",
				"rodzaj_dokumentu", "Sprzedaż", "id_kontrahenta", 12L, "suma_netto_dokumentu", 100.0, "suma_vat_dokumentu", 23.0,
				"suma_brutto_dokumentu", 123.0));
		settlement.putAll(Map.of("stawka_vat", "23", "kwota_netto", "100", "kolumna", "13", "typ_automatu", "z"));
		// Two tools from the del.auto package and two from the invoices package, all given the
		// same variables.
		for (String tool : List.of("com.valdador.pwfl.util.extension.P0066.del.auto.PrzeslanieDanychDoFk",
				"com.valdador.pwfl.util.extension.P0066.del.auto.PrzeslanieDanychDoKp",
				"com.valdador.util.extension.P0066.invoices.PrzeslanieDanychDoFk", "com.valdador.util.extension.P0066.invoices.PrzeslanieDanychDoKp")) {
			Throwable failure = assertThrows(RuntimeException.class, () -> run(tool, settlement, "processId", "activityId", "transaction"));
			// Unwinds to the root cause, where the database error from the procedure call sits.
			while (failure.getCause() != null) {
				failure = failure.getCause();
			}
			// The message naming "@" shows that the tool got as far as sending the T-SQL call; the
			// tool and the failure are printed if not.
			assertTrue(failure instanceof PSQLException && failure.getMessage().contains("\"@\""), tool + ": " + failure);
		}
	}
}
