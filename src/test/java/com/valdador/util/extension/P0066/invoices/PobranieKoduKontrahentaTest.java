/*
 * Runs the counterparty-code tool through reflection by calling its static execute, with
 * ProcessService and CommentService replaced by dynamic proxies over the static CONTEXTS and
 * COMMENTS collections. Before any test, the context starts, a table with the h13_ prefix is
 * created and given one client row, and the engine's WAPRO_DB_NAME property is set to that prefix.
 * Each run seeds a process context under its own id, calls the tool and returns the context the
 * tool stored back. The tests check its status, code and binder number, and which comments were
 * logged.
 */
package com.valdador.util.extension.P0066.invoices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.cuf.sql.query.QueryExecutorImpl;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.workflow.WorkflowTestContext;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The invoice tool that finds the counterparty in the accounting system's views (here tables under
 * the WAPRO_DB_NAME prefix that the test makes), run as the engine's Java class tool agent runs it.
 * The process context and comments live in the test.
 */
class PobranieKoduKontrahentaTest {

	/**
	 * Process contexts by process id, kept across tests, so each run uses a distinct id (h13-p1 to
	 * h13-p4).
	 */
	private static final Map<String, Map<String, Object>> CONTEXTS = new HashMap<>();
	/**
	 * Text of every comment the tool added in any test; the assertions use contains, so the order
	 * of tests does not matter.
	 */
	private static final List<String> COMMENTS = new ArrayList<>();
	private static AnnotationConfigApplicationContext context;

	@Import({ WorkflowTestContext.class, SQLFinderImpl.class, QueryExecutorImpl.class })
	static class Config {
		@Bean
		@SuppressWarnings("unchecked")
		ProcessService processService() {
			// getProcessContext hands out a copy, so the tool's changes reach CONTEXTS only
			// through a store call. Any other method is taken as that store, putting args[1] under
			// the id in args[0].
			return answering(ProcessService.class, (name, args) -> name.equals("getProcessContext")
					? new HashMap<>(CONTEXTS.get(args[0])) : CONTEXTS.put((String) args[0], (Map<String, Object>) args[1]));
		}

		@Bean
		CommentService commentService() {
			// Every CommentService method is treated as adding the Comment in args[0]; its text is
			// recorded and null returned.
			return answering(CommentService.class, (name, args) -> {
				COMMENTS.add(((Comment) args[0]).getComment());
				return null;
			});
		}
	}

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Config.class);
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// The table is created only if absent and earlier rows with ids starting h13- are deleted,
		// so a rerun on the same database starts from exactly one client.
		jdbc.execute("create table if not exists h13_waapi_v_fk_firma (f_id varchar(20), f_nip varchar(20), f_nazwa_pelna varchar(80))");
		jdbc.update("delete from h13_waapi_v_fk_firma where f_id like 'h13-%'");
		jdbc.update("insert into h13_waapi_v_fk_firma values ('h13-K1', '123-456-32-18', 'h13-klient')");
		Properties properties = new Properties();
		// Same prefix as the table above, which the tool is expected to find under WAPRO_DB_NAME.
		properties.setProperty("WAPRO_DB_NAME", "h13_");
		Shark.configure(properties);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void readsTheClientsNipAndGivesTheBinderWhenOnePartyIsMissing() throws Exception {
		// with both parties the lookup compares k_id with text, as SQL Server allows and PostgreSQL does not
		Map<String, Object> result = run("h13-p1", "9131", "", "h13-K1", "Zakup towaru");
		assertEquals("OK", result.get("status_pobrania_kodu"));
		assertNull(result.get("kod_kontrahenta"));
		// The binder number is client id, year, month and FT; getMonthValue has no zero padding,
		// so March gives h13-K1/<year>/3/FT.
		assertEquals("h13-K1/" + java.time.Year.now() + "/" + java.time.LocalDate.now().getMonthValue() + "/FT", result.get("numer_segregatora"));
		assertTrue(COMMENTS.contains("Brak id nabywcy."));
	}

	@Test
	void endsWithErrorWhenTheClientOrBothPartiesAreUnknown() throws Exception {
		// Three cases end in ERROR: neither issuer nor buyer; a client id absent from the table
		// (h13-K9); and an empty client id.
		assertEquals("ERROR", run("h13-p2", "", "", "h13-K1", "Sprzedaż").get("status_pobrania_kodu"));
		assertTrue(COMMENTS.contains("Błąd: brak zarówno id wystawcy, jak i id nabywcy. Proces nie może przejść dalej."));
		assertEquals("ERROR", run("h13-p3", "9131", "9132", "h13-K9", "Sprzedaż").get("status_pobrania_kodu"));
		assertTrue(COMMENTS.contains("Błąd: nie udało się pobrać nipu klienta. Proces nie może przejść dalej."));
		assertEquals("ERROR", run("h13-p4", "9131", "9132", "", "Sprzedaż").get("status_pobrania_kodu"));
	}

	/**
	 * Seeds the context with the four variables, then loads the tool by name at call time and
	 * invokes its static execute(AppParameter, AppParameter) with process_id and activity_id.
	 */
	private static Map<String, Object> run(String processId, String issuer, String buyer, String client, String kind) throws Exception {
		CONTEXTS.put(processId, new HashMap<>(Map.of("id_wystawcy", issuer, "id_nabywcy", buyer, "id_klienta", client,
				"rodzaj_dokumentu", kind)));
		Class.forName("com.valdador.util.extension.P0066.invoices.PobranieKoduKontrahenta")
				.getMethod("execute", AppParameter.class, AppParameter.class)
				.invoke(null, new AppParameter("process_id", processId), new AppParameter("activity_id", "a1"));
		// Gives what the tool last stored for the id, or the seeded map if it stored nothing.
		return CONTEXTS.get(processId);
	}

	/**
	 * Builds a proxy of the interface whose Object methods (equals, hashCode, toString) run on the
	 * lambda itself, so only the interface's own methods reach answer, by name and arguments.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args)
						: answer.apply(method.getName(), args));
	}
}
