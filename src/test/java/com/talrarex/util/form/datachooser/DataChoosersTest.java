/*
 * Checks data-chooser classes loaded by name through PlusClassLoader, invoking
 * getDataChooserResult(int, int, String, String, Map, Map) or getDataChooserResultSize(Map, Map)
 * by reflection. start() builds a Spring context with a stub UserFinder, stores named SQL queries
 * in pm_datachooser_queries, fills the dictionary tables and configures the engine with one
 * property. The criteria map carries the typed text under QUERY plus any form fields, and the
 * second map names the stored query under "NameForQuery" or holds other custom keys. call,
 * execute, column and size differ only in the maps they build and in what they return.
 */
package com.talrarex.util.form.datachooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The data choosers over stored queries, each called by its class name as a form field's declaration
 * names it, on queries and rows that the tests store.
 */
class DataChoosersTest {

	/**
	 * The criteria key for the typed text; stored queries also use it as the named parameter
	 * ":"+QUERY.
	 */
	private static final String QUERY = "GetDataChooserContentServlet_parameter_query";
	private static AnnotationConfigApplicationContext context;

	@Import({ WorkflowTestContext.class, SQLFinderImpl.class })
	static class Config {
		@Bean
		UserFinder userFinder() {
			// Every UserFinder method returns a new user whose number is "h13-" plus the first
			// argument. For example, "anna" gives "h13-anna", the pesel stored below for employee
			// code '7'.
			return (UserFinder) Proxy.newProxyInstance(UserFinder.class.getClassLoader(), new Class<?>[] { UserFinder.class },
					(proxy, method, args) -> {
						// Object's own methods such as toString are invoked on the UserFinder
						// class object rather than answered with a user.
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(UserFinder.class, args);
						}
						User user = new User();
						user.setNumber("h13-" + args[0]);
						return user;
					});
		}
	}

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Config.class);
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// Rows whose v starts with the typed text; the same value is aliased to four columns so
		// one query serves every chooser in the first test. For example, "najem" matches "najem"
		// and "najem biura".
		store(jdbc, "h13_choices", "select v as typ_umowy, v as typ_umowy_zawezenie, v as kontrahent, v as pracownik_delegacja, o as opis"
				+ " from (values ('najem', 'A'), ('najem biura', 'B'), ('dzierzawa', 'C')) t(v, o) where v like :" + QUERY + " || '%'");
		// Filters by the form field numer_umowy_pierwotnej_win as well as the typed text; typed
		// "U" keeps U/1 and U/2.
		store(jdbc, "h13_umowy", "select nr as numer_umowy_win from (values ('U/1'), ('U/2'), ('W/1')) t(nr)"
				+ " where nr like :numer_umowy_pierwotnej_win || '%' and nr like :" + QUERY + " || '%'");
		// Keeps only invoices whose code p equals nr_pracownika; code '7' gives F/7/1.
		store(jdbc, "h13_faktury", "select f as nr_faktury, f as pracownik_delegacja from (values ('F/7/1', '7'), ('F/8/1', '8')) t(f, p)"
				+ " where p = :nr_pracownika");
		jdbc.execute("create table if not exists h13_pracownik (kod_pracownika varchar(20), pesel varchar(20))");
		// Tables are emptied before inserting so each run sees exactly these rows.
		jdbc.update("delete from h13_pracownik");
		jdbc.update("insert into h13_pracownik values ('7', 'h13-anna')");
		jdbc.execute("create table if not exists tab_waluty (col_waluta varchar(3), col_opis varchar(40))");
		jdbc.execute("truncate tab_waluty");
		jdbc.update("insert into tab_waluty values ('EUR', 'euro'), ('PLN', 'złoty'), ('USD', 'dolar')");
		jdbc.execute("create table if not exists tab_konta_finansowe_del (konto varchar(20), opis varchar(40))");
		jdbc.execute("truncate tab_konta_finansowe_del");
		jdbc.update("insert into tab_konta_finansowe_del values ('401-01', 'podróże')");
		// These tables are truncated without a create, so they must already exist in the schema.
		jdbc.execute("truncate p0066_forma_platnosci, p0066_iban, p0066_rodzaj_typ_dokumentu, p0066_stawki_vat, p0066_waluty, p0066_klienci");
		jdbc.update("insert into p0066_forma_platnosci values ('przelew')");
		jdbc.update("insert into p0066_iban values ('111', 'PL01'), ('222', 'PL02')");
		jdbc.update("insert into p0066_rodzaj_typ_dokumentu values ('faktura', 'VAT'), ('faktura', 'korekta'), ('rachunek', 'zwykły')");
		jdbc.update("insert into p0066_stawki_vat values ('23', '23%')");
		jdbc.update("insert into p0066_waluty values ('EUR', 'euro', 'Euro'), ('PLN', 'złoty', 'Złoty polski')");
		jdbc.update("insert into p0066_klienci values (1, 'K-100'), (2, 'K-200')");
		Properties properties = new Properties();
		properties.setProperty("WAPRO_DB_NAME", "h13_");
		Shark.configure(properties);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void choosersGiveMatchingRowsOrAllWhenTheOnlyMatchIsExact() {
		for (String chooser : List.of("com.valdador.util.extension.P9001.umowy.DCTypUmowy",
				"com.valdador.util.extension.P9001.umowy.DCTypUmowyZawezenie", "com.valdador.util.extension.P9001.umowy.DCKontrahent",
				"com.valdador.util.extension.P9001.tools.DCKontrahent", "com.valdador.util.extension.P0066.datachoosers.GetPracownikDelegacja")) {
			// "najem" gives two rows and size 2; "dzierzawa", the sole and exact match, gives all
			// three.
			assertEquals(2, call(chooser, "najem", "h13_choices").size(), chooser);
			assertEquals(2, size(chooser, "najem", "h13_choices"), chooser);
			assertEquals(3, call(chooser, "dzierzawa", "h13_choices").size(), chooser);
			assertEquals(3, size(chooser, "dzierzawa", "h13_choices"), chooser);
		}
	}

	@Test
	void contractNumbersFilterByTheWindowFieldsAndKeepTheTypedText() {
		List<Map<String, String>> rows = call("com.valdador.util.extension.P9001.umowy.DCNumerUmowy", "U", "h13_umowy");
		assertEquals(2, rows.size());
		// The first row carries the typed text under pusta_wartosc.
		assertEquals("U", rows.get(0).get("pusta_wartosc"));
		assertEquals(3, call("com.valdador.util.extension.P9001.umowy.DCNumerUmowyPierwotnej", "", "h13_umowy").size());
	}

	@Test
	void invoiceNumbersOfTheApplicantsEmployeeCode() {
		Map<String, String> criteria = new HashMap<>(Map.of(QUERY, "", "wnioskujacy_login", "anna"));
		List<Map<String, String>> rows = execute("com.valdador.util.extension.P0066.datachoosers.GetNrFakturyDelegacja", criteria, "h13_faktury");
		// "anna" leads through the stub's "h13-anna" and employee code '7' to F/7/1 only.
		assertEquals(List.of("F/7/1"), rows.stream().map(row -> row.get("nr_faktury")).toList());
	}

	@Test
	void holidayChoosersAnswerNothingWhileThePayrollQueryIsSqlServers() {
		for (String chooser : List.of("com.valdador.util.extension.P9001.urlopy.DCRodzajUrlopu",
				"com.valdador.util.extension.P9001.urlopy.DCOkolicznosc", "com.valdador.util.extension.P9001.urlopy.DCOsobaWnioskujacaOUrlop")) {
			Map<String, String> criteria = new HashMap<>(Map.of(QUERY, "", "osoba_wnioskujaca_login", "anna", "zglaszajacy_wniosek_log", "anna"));
			// An unstored query name still yields an empty list for all three.
			assertEquals(List.of(), execute(chooser, criteria, "h13_none"), chooser);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void delegationChoosersReadTheirVirtualTables() {
		String chooser = "com.valdador.pwfl.util.extension.P0066.del.dc.DataChooserWaluta";
		List<Map<String, String>> page = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(chooser, "getDataChooserResult",
				new Object[] { 1, 5, "", "ASC", new HashMap<>(), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		// Start 1 with three currencies skips the first row, so "złoty" and "dolar" follow.
		assertEquals(List.of("złoty", "dolar"), page.stream().map(row -> row.get("nazwa")).toList());
		// The size counts all three rows regardless of paging.
		assertEquals(3, size(chooser, "", "h13_none"));
		assertEquals(List.of(), call("com.valdador.pwfl.util.extension.P0066.del.dc.DataChooserUwagi", "", "h13_none"));
		assertEquals(List.of(Map.of("konto", "401-01", "opis", "podróże")),
				call("com.valdador.pwfl.util.extension.P0066.del.dc.DataChooserKontoFin", "", "h13_none"));
		assertEquals(List.of(Map.of("konto", "401-01", "opis", "podróże")),
				call("com.talrarex.util.extension.P0056.del.P0056DataChooserKontoFin", "", "h13_none"));
		for (String kontoFin : List.of("com.valdador.pwfl.util.extension.P0066.del.dc.DataChooserKontoFin", "com.talrarex.util.extension.P0056.del.P0056DataChooserKontoFin")) {
			// With one account, start 1 leaves nothing.
			assertEquals(List.of(), new PlusClassLoader().executeClassMethod(kontoFin, "getDataChooserResult", new Object[] { 1, 5, "", "ASC", new HashMap<>(), new HashMap<>() },
					new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class }), "the second page of one account");
		}
	}

	@Test
	void invoiceChoosersReadTheirDictionaries() {
		String p0066 = "com.valdador.util.extension.P0066.datachoosers.";
		assertEquals(List.of("przelew"), column(p0066 + "GetFormaPlatnosci", Map.of(), Map.of(), "forma_platnosci"));
		assertEquals(List.of("PL02"), column(p0066 + "GetIban", Map.of("nip_nabywcy", "222"), Map.of("iban", "nabywca"), "iban"));
		// Three rows give two distinct kinds, in this order.
		assertEquals(List.of("rachunek", "faktura"), column(p0066 + "GetRodzajDokumentu", Map.of(), Map.of(), "rodzaj_dokumentu"));
		assertEquals(List.of("VAT", "korekta"), column(p0066 + "GetTypDokumentu", Map.of("rodzaj_dokumentu", "faktura"), Map.of(), "typ_dokumentu"));
		assertEquals(List.of("23%"), column(p0066 + "GetStawkaVat", Map.of(), Map.of(), "stawka_vat"));
		assertEquals(List.of("EUR"), column(p0066 + "GetWaluta", Map.of(QUERY, "e"), Map.of(), "currency"));
		// Three fiscal years come back with no table filled here.
		assertEquals(3, column(p0066 + "GetRokObrotowy", Map.of(), Map.of(), "rok_obrotowy").size());
		assertEquals(List.of("K-200"), column("com.valdador.util.extension.P0066.dokumentacjaKadrowa.datachooser.getIdKlienta",
				Map.of(QUERY, "2"), Map.of(), "id_klienta"));
	}

	@Test
	void decreeChoosersListNothingAsTheirSourceListStaysEmpty() {
		for (String chooser : List.of("DataChooserCPK", "DataChooserKontoPln", "DataChooserSBU")) {
			Map<String, String> criteria = new HashMap<>(Map.of(QUERY, "", "data_wystawienia_faktury", "2026-05-01"));
			assertEquals(List.of(), execute("com.valdador.pwfl.util.extension.P0066.del.dc." + chooser, criteria, "h13_none"), chooser);
		}
	}

	@Test
	void unknownStoredQueryFails() {
		// "h13_none" was never stored, so the lookup fails with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> call("com.valdador.util.extension.P9001.umowy.DCTypUmowy", "", "h13_none"));
	}

	private static List<Map<String, String>> call(String chooser, String typed, String queryName) {
		// The criteria hold only the typed text.
		return execute(chooser, new HashMap<>(Map.of(QUERY, typed)), queryName);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> execute(String chooser, Map<String, String> criteria, String queryName) {
		// Asks for the first 20 rows with an empty sort column and ASC.
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(chooser, "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", criteria, new HashMap<>(Map.of("NameForQuery", queryName)) },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	@SuppressWarnings("unchecked")
	private static List<Object> column(String chooser, Map<String, String> criteria, Map<String, String> customKeys, String column) {
		// Copies both maps into HashMaps, since callers pass immutable Map.of maps.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) new PlusClassLoader().executeClassMethod(chooser, "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", new HashMap<>(criteria), new HashMap<>(customKeys) },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		return rows.stream().map(row -> row.get(column)).toList();
	}

	private static int size(String chooser, String typed, String queryName) {
		// Unboxes the returned count; a null would throw NullPointerException.
		return (Integer) new PlusClassLoader().executeClassMethod(chooser, "getDataChooserResultSize",
				new Object[] { new HashMap<>(Map.of(QUERY, typed)), new HashMap<>(Map.of("NameForQuery", queryName)) },
				new Class<?>[] { Map.class, Map.class });
	}

	private static void store(JdbcTemplate jdbc, String name, String query) {
		// The upsert by name lets reruns replace the query text instead of failing on a duplicate.
		jdbc.update("insert into pm_datachooser_queries (name, query) values (?, ?) on conflict (name) do update set query = excluded.query",
				name, query);
	}
}
