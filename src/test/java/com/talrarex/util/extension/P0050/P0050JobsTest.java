/*
 * Tests the invoice jobs against a Spring context started with the SQL finder and the invoice
 * controller. Controller endpoints are called through a standalone MockMvc, while validators and a
 * data chooser are loaded by class name and called directly. The static context, JdbcTemplate and
 * MockMvc are set once in start and shared by every test. Test rows use the "h25-" or "H25" prefix
 * so that clean and the per-test deletes remove only them, both before the tests run and after
 * they finish. The planned CSV import is also called directly, and one test checks how users are
 * found for a role inside a transaction that is rolled back.
 */
package com.talrarex.util.extension.P0050;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.extension.P0050.planedTask.ImportFromCSV;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.MillanoControllerFaktury;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.sql.SQLFinderImpl;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * 006_com's invoice jobs as the program reaches them: the SWIFT controller as the dispatcher serves it, the
 * form validators and a data chooser loaded by the class name that a form declares, over the tables of
 * schema/025_p0050_tables.sql and a stored query.
 */
class P0050JobsTest {

	/**
	 * Started in start and closed in stop; every bean the tests use comes from it.
	 */
	private static AnnotationConfigApplicationContext context;
	/**
	 * Runs the seeding and cleanup SQL on the same DataSource the controller and finder use.
	 */
	private static JdbcTemplate jdbc;
	/**
	 * Calls the controller bean directly, with no servlet container, so each call returns the
	 * response body synchronously.
	 */
	private static MockMvc mvc;

	@BeforeAll
	static void start() {
		context = AdministrationTestContext.start(SQLFinderImpl.class, MillanoControllerFaktury.class);
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// Rows left by a run that stopped before stop are removed first, so the seed below does
		// not add a second account row.
		clean();
		// The one seeded account with a sub-account and a cost centre; the decree test relies on
		// h25-500 having none.
		jdbc.update("insert into pm_cust_konto (konto, subkonto, mpk) values ('h25-400', '01', 'M1')");
		mvc = MockMvcBuilders.standaloneSetup(context.getBean(MillanoControllerFaktury.class)).build();
	}

	@AfterAll
	static void stop() {
		// Exchange rates are not covered here; the test that adds them deletes them itself.
		clean();
		context.close();
	}

	private static void clean() {
		// Each pattern and the exact query name match only the rows these tests add.
		jdbc.update("delete from pm_cust_swift where kod_dostawcy like 'h25-%'");
		jdbc.update("delete from pm_cust_konto where konto like 'h25-%'");
		jdbc.update("delete from pm_datachooser_queries where name = 'h25_swift'");
	}

	@Test
	void aSuppliersSwiftIsStoredAndThenKnown() throws Exception {
		// The same builder is sent before and after the store, so the two answers differ only
		// because of the stored row.
		MockHttpServletRequestBuilder check = get("/milano/faktury/isswift").param("sSwift", "BPKOPLPW").param("sNrRachunku", "PL61")
				.param("sKodDostawcy", "h25-D1").param("sWaluta", "EUR");
		assertEquals("notExist", body(check));
		// The name contains an apostrophe, and the store must still answer OK.
		assertEquals("OK", body(post("/milano/faktury/swift").param("sSwift", "BPKOPLPW").param("sNrRachunku", "PL61")
				.param("sKodDostawcy", "h25-D1").param("sWaluta", "EUR").param("sNazwa", "O'Hara")));
		assertEquals("Exist", body(check));
		// Swift code, account and supplier all match but the currency differs, so the currency is
		// part of what is matched.
		assertEquals("notExist", body(get("/milano/faktury/isswift").param("sSwift", "BPKOPLPW").param("sNrRachunku", "PL61")
				.param("sKodDostawcy", "h25-D1").param("sWaluta", "PLN")));
	}

	@Test
	void exchangeRateIsTheLastOneBeforeTheDayAndOneWhereNoneIs() throws Exception {
		// Removes rates left by an earlier run, because clean does not touch this table.
		jdbc.update("delete from pm_cuf_currencyExchangeRate where code like 'H25%'");
		// Two rates for the same code, stamped at noon on two consecutive days.
		jdbc.update("insert into pm_cuf_currencyExchangeRate (code, rate, date) values ('H25E', 4.25, '2026-03-02 12:00:00'),"
				+ " ('H25E', 4.30, '2026-03-03 12:00:00')");
		// A day after both rates gives the later one, 4.30. The code is sent in lower case and
		// still matches, and compareTo ignores a difference in scale.
		assertEquals(0, new BigDecimal("4.30").compareTo(new BigDecimal(body(get("/milano/faktury/getexchange").param("sWaluta", "h25e")
				.param("sDataWymiany", "2026-03-04")))));
		// Asking for the second rate's own day gives 4.25, so a rate stamped during the day asked
		// for is not counted.
		assertEquals(0, new BigDecimal("4.25").compareTo(new BigDecimal(body(get("/milano/faktury/getexchange").param("sWaluta", "H25E")
				.param("sDataWymiany", "2026-03-03")))));
		// Asking for the first rate's own day finds no earlier rate, and the answer is the text
		// "1".
		assertEquals("1", body(get("/milano/faktury/getexchange").param("sWaluta", "H25E").param("sDataWymiany", "2026-03-02")));
		jdbc.update("delete from pm_cuf_currencyExchangeRate where code like 'H25%'");
	}

	@Test
	void swiftChooserListsTheStoredQuerysRows() throws Exception {
		// The rows have no column list, so the values follow the table's column order. Two rows
		// belong to supplier h25-D2 and one to h25-D3.
		jdbc.update("insert into pm_cust_swift values ('h25-S1', 'PL1', 'h25-D2', 'A', 'PLN'), ('h25-S2', 'PL2', 'h25-D2', 'B', 'PLN'),"
				+ " ('h25-S3', 'PL3', 'h25-D3', 'C', 'PLN')");
		// The upsert replaces a query left by an earlier run. :kod_dostawcy is filled from the
		// criteria key of the same name.
		jdbc.update("insert into pm_datachooser_queries (name, query) values ('h25_swift', 'select swift, nr_rachunku from pm_cust_swift"
				+ " where kod_dostawcy = :kod_dostawcy order by swift') on conflict (name) do update set query = excluded.query");
		// Loaded by class name through PlusClassLoader, as a form that declares the chooser would
		// load it.
		DataChooser chooser = (DataChooser) new PlusClassLoader().forName("com.talrarex.util.extension.P0050.faktury.DCSwift")
				.getDeclaredConstructor().newInstance();
		Map<String, String> criteria = new HashMap<>(Map.of("kod_dostawcy", "h25-D2"));
		// NameForQuery picks the stored query by its name.
		Map<String, String> keys = new HashMap<>(Map.of("NameForQuery", "h25_swift"));
		// DESC is requested, but the rows come back S1 then S2, which is the stored query's own
		// order.
		List<Map<String, String>> rows = chooser.getDataChooserResult(0, 20, "swift", "DESC", criteria, keys);
		assertEquals(List.of("h25-S1", "h25-S2"), rows.stream().map(row -> row.get("swift")).toList());
		// The size counts both of supplier h25-D2's rows.
		assertEquals(2, chooser.getDataChooserResultSize(criteria, keys));
		// the size is that of the criteria asked, whatever the latest search was
		assertEquals(1, chooser.getDataChooserResultSize(new HashMap<>(Map.of("kod_dostawcy", "h25-D3")), keys));
	}

	@Test
	void decreeNeedsASubAccountAndCostCentreOnlyWhereTheAccountHasSubAccounts() throws Exception {
		// Two decree rows separated by ';'. Row 0 uses the account that has sub-accounts, row 1
		// uses h25-500, which has none, and both leave sub-account and cost centre empty.
		ValidationErrors errors = validate("SprawdzSubkonta", Map.of("konto", "h25-400;h25-500", "subkonto", ";",
				"mpk", ";", "kwota_netto_w_walucie_dekret", "100;200", "procent", "50;50"));
		// Only row 0 is reported, once for the sub-account and once for the cost centre.
		assertEquals(List.of("subkonto", "mpk"), errors.getFieldErrors().stream().map(ValidationErrors.FieldError::getFieldId).toList());
		// The error points at the dekret_faktury variable set and at its row index 0.
		assertEquals(List.of("dekret_faktury", 0), List.of(errors.getFieldErrors().get(0).getVariableSet(), errors.getFieldErrors().get(0).getRow()));
		// A single complete row with an empty net amount, so only the amount is reported.
		errors = validate("SprawdzSubkonta", Map.of("konto", "h25-400", "subkonto", "01", "mpk", "M1", "kwota_netto_w_walucie_dekret", "",
				"procent", "100"));
		assertEquals(List.of("kwota_netto_w_walucie_dekret"), errors.getFieldErrors().stream().map(ValidationErrors.FieldError::getFieldId).toList());
	}

	@Test
	void listedFieldsAreRequired() throws Exception {
		// The form values are empty and the fields are named by parameters. Only opis, whose value
		// is blank, is reported; the text "null" and a real value pass.
		ValidationErrors errors = validate("SprawdzaniePol", Map.of(), new CustomParameter("komentarz", "null"),
				new CustomParameter("nr_faktury", "FV/1"), new CustomParameter("opis", " "), new CustomParameter("uwagi", "null"));
		assertEquals(List.of("opis"), errors.getFieldErrors().stream().map(ValidationErrors.FieldError::getFieldId).toList());
		// A failed check also adds one global message.
		assertEquals(List.of("Sprawdź formularz"), errors.getGlobalErrors());
		// Without the blank parameter there is no error at all.
		assertFalse(validate("SprawdzaniePol", Map.of(), new CustomParameter("komentarz", "null"), new CustomParameter("nr_faktury", "FV/1"))
				.hasErrors());
	}

	@Test
	void plannedImportReplacesTheTableWithTheFilesColumnsAndKeepsItWhereANumberIsWrong() throws Exception {
		jdbc.execute("create table if not exists h25_import (nazwa varchar(255), ilosc numeric)");
		jdbc.update("delete from h25_import");
		// An old row that the import must replace.
		jdbc.update("insert into h25_import values ('stary', 1)");
		Path file = Files.createTempFile("h25", ".csv");
		// Three lines: a quoted value that holds a ';', a decimal comma, and a last line with only
		// one column.
		Files.writeString(file, "x;\"Jan; Kowalski\";12,5\ny;Anna;3\nkrotki\n");
		// Column indexes 1 and 2 are zero-based, so the first column is skipped, and the names,
		// indexes and types are paired by position.
		ImportFromCSV.updateCsvData(file.toString(), "h25_import", "nazwa,ilosc", "1,2", "string,number");
		// The old row is gone, 12,5 is read as 12.5, and the one-column line adds nothing.
		assertEquals(List.of("Jan; Kowalski=12.5", "Anna=3"), jdbc.queryForList("select nazwa || '=' || ilosc from h25_import order by ilosc desc", String.class));
		// A value that is not a number in the number column.
		Files.writeString(file, "z;Ewa;dużo\n");
		ImportFromCSV.updateCsvData(file.toString(), "h25_import", "nazwa,ilosc", "1,2", "string,number");
		// The failed import leaves the two rows of the previous one in place.
		assertEquals(2, jdbc.queryForObject("select count(*) from h25_import", Integer.class));
		jdbc.execute("drop table h25_import");
	}

	@Test
	void plannedImportRunAgainOnTheSameFileKeepsItsBackslashes() throws Exception {
		jdbc.execute("create table if not exists h25_slash (nazwa varchar(255))");
		Path file = Files.createTempFile("h25", ".csv");
		// The Java literal writes a single backslash into the file.
		Files.writeString(file, "x;C:\\dane\n");
		// An empty type list is given, so the value goes in as text.
		ImportFromCSV.updateCsvData(file.toString(), "h25_slash", "nazwa", "1", "");
		// The second import of the same file replaces the first, so there is still one row with
		// one backslash.
		ImportFromCSV.updateCsvData(file.toString(), "h25_slash", "nazwa", "1", "");
		assertEquals(List.of("C:\\dane"), jdbc.queryForList("select nazwa from h25_slash", String.class));
		jdbc.execute("drop table h25_slash");
	}

	@Test
	void roleUsersAreThoseOnThePositionsPlayingTheRoleInAnyProcess() {
		// Every save runs in a transaction that is marked for rollback at the end, so nothing
		// persists.
		AdministrationTestContext.transaction(context).executeWithoutResult(status -> {
			Session session = context.getBean(SessionFactory.class).getCurrentSession();
			// A random role id keeps this test's roles apart from any others.
			String roleId = "h25-" + UUID.randomUUID();
			User zofia = AdministrationTestContext.user(context);
			User adam = AdministrationTestContext.user(context);
			int i = 0;
			// Three positions, one for each user and one with no user. Each has its own Role with
			// the same role id under processes proc0 to proc2.
			for (User user : new User[] { zofia, adam, null }) {
				Role role = new Role("h25", "proc" + i, roleId);
				session.save(role);
				// Symbols are the role id plus 0, 1 and 2, because of the post-increment.
				Position position = new Position("Logistyka", roleId + i++);
				// The user is loaded again in this session before being set on the position.
				position.setUser(user == null ? null : session.get(User.class, user.getObjectId()));
				position.getRoles().add(role);
				session.save(position);
			}
			// A role with another id and no position.
			session.save(new Role("h25", "proc", roleId + "-inny"));
			// Writes the rows inside the open transaction so the lookup sees them.
			session.flush();
			// The expected value is the two logins, sorted and joined by ';'. The position without
			// a user adds nothing.
			assertEquals(String.join(";", new java.util.TreeSet<>(List.of(zofia.getUserName(), adam.getUserName()))), P0050OUData.getUsersForRole(roleId));
			// A role that no position plays gives the empty string.
			assertEquals("", P0050OUData.getUsersForRole(roleId + "-inny"));
			status.setRollbackOnly();
		});
	}

	/**
	 * Loads the named validator from the faktury package and runs it on a form whose values are a
	 * mutable copy of the map. The form's other ids are fixed, and the method returns the errors
	 * collected.
	 */
	private static ValidationErrors validate(String validatorName, Map<String, String> values, CustomParameter... parameters) throws Exception {
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader()
				.forName("com.talrarex.util.extension.P0050.faktury." + validatorName).getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		validator.validate(new CustomActivityForm("p1", "faktury", "a1", "opis", "wyslij", "jan", new HashMap<>(values)), errors, parameters);
		return errors;
	}

	private static String body(MockHttpServletRequestBuilder request) throws Exception {
		// The response body as text, whatever the status code.
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}
}
