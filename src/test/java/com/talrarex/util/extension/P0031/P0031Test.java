/*
 * Tests the P0031 servlets, data choosers and helpers over two databases: the program's database
 * from WorkflowTestContext, and an in-memory H2 database in Oracle mode built from
 * schema/ifs/ifs.sql. Both are bound under the JNDI names the code looks up. Servlets are called
 * directly with Spring mock requests, data choosers are loaded by class name through
 * PlusClassLoader, and the PZ service is called through GWT RPC encoding. `start` fills shared
 * rows that several tests read: two companies' receipts and rates, and the tree of units under
 * S28. Later tests store queries by group and name in pm_cust_zlomrex_queries, whose @name@
 * markers the code fills in before running them.
 */
package com.talrarex.util.extension.P0031;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gwt.user.server.rpc.RPC;
import com.talrarex.gwt.PzModule.client.Service;
import com.talrarex.gwt.PzModule.server.DbFunction;
import com.talrarex.gwt.PzModule.server.PZServerImp;
import com.talrarex.servlet.extension.P0031GetCurrencyRateFromIFS;
import com.talrarex.servlet.extension.P0031GetSequencerValue;
import com.talrarex.servlet.extension.P0031ProcFak_ShowPzModule;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.extension.P0031.ProcesObieguFaktur.CombinationGenerator;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The P0031 jobs of 016_talrarex and 018_talrarex as the start joins them: the servlets as web.xml maps them,
 * the data choosers by class name, over the program's database and the IFS database (an H2 database in
 * MODE=Oracle with schema/ifs/ifs.sql), both under the JNDI names that the code looks up.
 */
@SuppressWarnings("deprecation")
class P0031Test {

	/**
	 * Program context, built in `start` and closed in `stop`.
	 */
	private static AnnotationConfigApplicationContext context;
	/**
	 * Template on the program's database; every test uses it to reset and insert its rows.
	 */
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		// WorkflowTestContext provides the program's data source, which is bound below as
		// PlusWorkflowResource.
		context = new AnnotationConfigApplicationContext(WorkflowTestContext.class);
		DataSource dataSource = context.getBean(DataSource.class);
		jdbc = new JdbcTemplate(dataSource);
		JdbcDataSource ifs = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so `ifs()` and the code under test reach the same tables later.
		ifs.setURL("jdbc:h2:mem:ifs28;MODE=Oracle;DB_CLOSE_DELAY=-1");
		DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(new ClassPathResource("schema/ifs/ifs.sql")), ifs);
		JdbcTemplate ifsJdbc = new JdbcTemplate(ifs);
		// Company ZL has two receipts of supplier D28; company XX has one receipt of the same
		// supplier, which tests use to check that companies are kept apart.
		ifsJdbc.update("insert into PURCHASE_RECEIPT values ('ZL', 'D28', 'ZZ/1', '1', 'W-7', 'Blacha', 'kg', 'A1', 10, 2.5),"
				+ " ('ZL', 'D28', 'ZZ/2', '1', 'W-8', 'Pret', 'szt', 'A2', 3, 7), ('XX', 'D28', 'ZZ/9', '1', 'W-9', 'Inna', 'kg', 'A9', 1, 1)");
		// ZL has two EUR rates valid from different days; XX's EUR rate of 9 must never appear in
		// ZL's answers.
		ifsJdbc.update("insert into CURRENCY_RATE values ('ZL', 'EUR', DATE '2026-01-01', 4.30), ('ZL', 'EUR', DATE '2026-02-01', 4.25),"
				+ " ('XX', 'EUR', DATE '2026-01-10', 9)");
		// Installs a JNDI context for the whole JVM, so InitialContext lookups in the servlets
		// find these data sources.
		SimpleNamingContextBuilder naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		naming.bind("java:comp/env/PlusWorkflowResource", dataSource);
		naming.bind("java:comp/env/IFSResource", ifs);
		// Resets the test units and builds a tree: S28 on top, S28-K and S28-H below it, and
		// S28-K-1 below S28-K.
		jdbc.update("delete from pm_organizationalunits where id between 28001 and 28009");
		jdbc.update("insert into pm_organizationalunits (id, organizationalunitname, organizationalunitsymbol, higherorganizationalunitid)"
				+ " values (28001, 'Spolka 28', 'S28', null)");
		jdbc.update("insert into pm_organizationalunits (id, organizationalunitname, organizationalunitsymbol, higherorganizationalunitid)"
				+ " values (28002, 'Ksiegowosc', 'S28-K', 28001), (28003, 'Handel', 'S28-H', 28001), (28004, 'Kasa', 'S28-K-1', 28002)");
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void currencyRateServletAnswersTheCompanysRateValidOnTheDay() throws Exception {
		// A day between ZL's two EUR rates takes the earlier one, 4.3.
		assertTrue(rate("EUR", "2026-01-15", "ZL").contains("4.3"));
		// A day after the second rate takes 4.25; the time part of the date is accepted.
		assertTrue(rate("EUR", "2026-02-03 10:00", "ZL").contains("4.25"));
		// before the first rate of the company, and a currency that IFS does not price
		assertTrue(rate("EUR", "2025-12-31", "ZL").contains(">0<"));
		// A currency without rates also answers 0.
		assertTrue(rate("USD", "2026-01-15", "ZL").contains(">0<"));
	}

	/**
	 * Calls doPost directly with the currency, the date and the company, and returns the response
	 * body.
	 */
	private static String rate(String currency, String date, String company) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031GetCurrencyRateFromIFS");
		request.setParameter("waluta", currency);
		request.setParameter("data", date);
		request.setParameter("spolka", company);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new P0031GetCurrencyRateFromIFS().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void pzModuleServletForwardsToThePzModulePageWithTheToleranceOfItsVirtualTableAndRefusesARequestWithoutCompany() throws Exception {
		// The table and column names are quoted, so their case is kept as written.
		jdbc.execute("create table if not exists \"procFakConfig\" (\"configId\" varchar(10), \"configVal\" varchar(40))");
		jdbc.update("delete from \"procFakConfig\" where \"configId\" in (?, ?)", "2", "3");
		// Config id 2 gives the tolerance 0.05 and id 3 gives the limit 100; the servlet copies
		// both into request attributes.
		jdbc.update("insert into \"procFakConfig\" values (?, ?), (?, ?)", "2", "0.05", "3", "100");
		MockHttpServletRequest request = pzModuleRequest();
		// From the company list "ZL,XX" and the supplier list "D28,D29", the servlet keeps the
		// first of each, as the attributes show.
		request.setParameter("spolka", "ZL,XX");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new P0031ProcFak_ShowPzModule().doPost(request, response);
		// the GWT host page /gwt/PzModule/PzModule.jsp is not shipped: the test ends at the forward
		assertEquals("/gwt/PzModule/PzModule.jsp", response.getForwardedUrl());
		assertEquals(List.of("ZL", "D28", "0.05", "100", ""), List.of(request.getAttribute("Spolka"), request.getAttribute("NumerDostawcy"),
				request.getAttribute("tolerancja"), request.getAttribute("limitDlaTolerancji"), request.getAttribute("contextPath")));
		// without the company the servlet stops before the forward
		MockHttpServletRequest noCompany = pzModuleRequest();
		MockHttpServletResponse refused = new MockHttpServletResponse();
		new P0031ProcFak_ShowPzModule().doPost(noCompany, refused);
		// With no company, no forward is made.
		assertNull(refused.getForwardedUrl());
		// a request that comes without a session is forwarded as well
		MockHttpServletRequest noSession = pzModuleRequest();
		// The request's own session is removed before the call.
		noSession.setSession(null);
		noSession.setParameter("spolka", "ZL");
		MockHttpServletResponse forwarded = new MockHttpServletResponse();
		new P0031ProcFak_ShowPzModule().doPost(noSession, forwarded);
		assertEquals("/gwt/PzModule/PzModule.jsp", forwarded.getForwardedUrl());
	}

	/**
	 * A request with an activity and a process id for which nothing is stored, and two suppliers.
	 */
	private static MockHttpServletRequest pzModuleRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031ProcFak_ShowPzModule");
		request.setSession(new MockHttpSession());
		request.setParameter("ActivityId", "a28");
		request.setParameter("ProccessId", "p28_none");
		request.setParameter("dostawca", "D28,D29");
		return request;
	}

	@Test
	void invoiceServletsGiveThePaymentTermAfterTheInvoicesDateAndTheAmountsInPlnRoundedAtTheGivenOrIfsRate() throws Exception {
		// The term is 30 days (param) after the invoice's date (param1, written with slashes); the
		// answer is in ISO form with dashes.
		assertTrue(ajax(new com.talrarex.servlet.extension.P0031ProcFak_PaymentDate(), Map.of("param", "30", "param1", "2026/01/15"))
				.contains("2026-02-14"));
		// without the invoice's date there is no term
		assertFalse(ajax(new com.talrarex.servlet.extension.P0031ProcFak_PaymentDate(), Map.of("param", "30", "param1", "")).contains("termplat"));
		// Amounts use a decimal comma. At the rate 4.3: 123.45 × 4.3 = 530.835 → 530.84; 100.37 ×
		// 4.3 = 431.591 → 431.59; 23.08 × 4.3 = 99.244 → 99.24.
		String amounts = ajax(new com.talrarex.servlet.extension.P0031ProcFak_UpdatePlnAmount(),
				Map.of("param", "4,3", "param1", "123,45", "param2", "100,37", "param3", "23,08"));
		assertTrue(amounts.contains(">530.84<") && amounts.contains(">431.59<") && amounts.contains(">99.24<"), amounts);
		// the rate of the company valid on the day comes from IFS
		amounts = ajax(new com.talrarex.servlet.extension.P0031ProcFak_UpdateExchange(),
				Map.of("param", "2026-01-15", "param1", "EUR", "param2", "ZL", "param3", "123,45", "param4", "100,37", "param5", "23,08"));
		assertTrue(amounts.contains(">4.3<") && amounts.contains(">530.84<") && amounts.contains(">99.24<"), amounts);
	}

	@Test
	void boxDatesServletGivesTheDatesOfTheFirstAndLastLetterOfTheRangeAndAsksToCheckAnUnknownBarcode() throws Exception {
		// Letter ids and registration dates are stored as text.
		jdbc.execute("create table if not exists pm_idx_poczta_wy (id_poczty varchar(255), data_rejestracji varchar(255))");
		jdbc.update("delete from pm_idx_poczta_wy where id_poczty like 'W28%'");
		// W28a is registered later than W28b.
		jdbc.update("insert into pm_idx_poczta_wy values ('W28a', '2026-01-05'), ('W28b', '2026-01-02')");
		// For the range W28b to W28a, the earlier date must come before the later one in the
		// answer.
		String dates = ajax(new com.talrarex.servlet.extension.P0031.archRejPudel.P0031UpdateDates(),
				Map.of("param", "Korespondencja wychodząca", "param1", "W28b", "param2", "W28a"));
		assertTrue(dates.indexOf(">2026-01-02<") > 0 && dates.indexOf(">2026-01-02<") < dates.indexOf(">2026-01-05<"), dates);
		// a barcode without a letter
		assertTrue(ajax(new com.talrarex.servlet.extension.P0031.archRejPudel.P0031UpdateDates(),
				Map.of("param", "Korespondencja wychodząca", "param1", "W28a", "param2", "W28x")).contains("sprawdź barcode'y"));
	}

	@Test
	void commentsServletSaysWhetherTheProcessWasCommentedSinceTheTaskWasActivated() throws Exception {
		// Resets the test activity and its comments, so reruns start from the same rows.
		jdbc.update("delete from activities where id like 'a28c%'");
		jdbc.update("delete from pm_activitycomments where processid like 'p28c%'");
		// Task a28c of process p28c was activated at 2000; the times are numbers, so comparing
		// them means comparing the timestamps.
		jdbc.update("insert into activities (id, objectid, version, processid, activitydefinitionid, state, activated) values ('a28c', 28028, 0,"
				+ " 'p28c', 'a', 1000007, 2000)");
		// Both processes have a comment at 1000, before the activation; only p28c gets one more at
		// 3000, after it.
		jdbc.update("insert into pm_activitycomments (processid, activity_comment, timestamp) values ('p28c', 'x', 1000), ('p28c2', 'x', 1000)");
		jdbc.update("insert into pm_activitycomments (processid, activity_comment, timestamp) values ('p28c', 'y', 3000)");
		Map<String, String> parameters = new HashMap<>(Map.of("param", "a28c", "param1", "p28c", "dest", "zmiana"));
		// p28c has the comment at 3000, later than the activation at 2000, so the answer is TRUE.
		assertTrue(ajax(new com.talrarex.servlet.extension.CheckChangesInComments(), parameters).contains(">TRUE<"));
		// the comments of a process from before the task
		parameters.put("param1", "p28c2");
		// p28c2's only comment, at 1000, came before the activation, so the answer is FALSE.
		assertTrue(ajax(new com.talrarex.servlet.extension.CheckChangesInComments(), parameters).contains(">FALSE<"));
	}

	@Test
	void delegationModuleServletForwardsTheDelegationToTheModulesPageWithOrWithoutASession() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031ProcRozDel_ShowDelegationModule");
		// The servlet copies these parameters into attributes under other names, as the next
		// assertion shows.
		request.setParameters(Map.of("ActivityId", "a28", "idDelegacji", "D/28", "kraj", "Polska", "dataRozliczenia", "2026-01-15"));
		request.setSession(new MockHttpSession());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new com.talrarex.servlet.extension.P0031ProcRozDel_ShowDelegationModule().doPost(request, response);
		assertEquals("/gwt/Delegacje/Delegacje.jsp", response.getForwardedUrl());
		assertEquals(List.of("a28", "D/28", "Polska", "2026-01-15"), List.of(request.getAttribute("ActivityID"), request.getAttribute("NrDelegacji"),
				request.getAttribute("krajDocelowy"), request.getAttribute("dataKursu")));
		// a request without a session is forwarded too
		MockHttpServletResponse sessionless = new MockHttpServletResponse();
		// A request with no parameters and no session set explicitly is still forwarded.
		new com.talrarex.servlet.extension.P0031ProcRozDel_ShowDelegationModule().doPost(new MockHttpServletRequest("POST", "/"), sessionless);
		assertEquals("/gwt/Delegacje/Delegacje.jsp", sessionless.getForwardedUrl());
	}

	@Test
	void exchangeAndVatServletAddsTheVatNumberOfTheCompanyFromIfs() throws Exception {
		// The stored query returns PL28 only when @spolka@ is replaced by ZL; the upsert keeps
		// reruns working.
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zlom_fak', 'Servlet, nip po spolce', ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query", "select 'PL28' as VAT_NO from dual where '@spolka@' = 'ZL'");
		Map<String, String> parameters = new HashMap<>(Map.of("param", "2026-01-15", "param1", "EUR", "param2", "ZL", "param3", "123,45", "param4",
				"100,37", "param5", "23,08"));
		String answer = ajax(new com.talrarex.servlet.extension.P0031ProcFak_UpdateExchangeAndVatCode(), parameters);
		assertTrue(answer.contains(">4.3<") && answer.contains(">PL28<"), answer);
		// a company that IFS does not know has no number
		parameters.put("param2", "XY");
		// For company XY the query finds no row, so no number is added.
		assertFalse(ajax(new com.talrarex.servlet.extension.P0031ProcFak_UpdateExchangeAndVatCode(), parameters).contains("PL28"));
	}

	/**
	 * Calls service() rather than doPost, so the servlet's HTTP method dispatch runs; the request
	 * path is the servlet's simple class name.
	 */
	private static String ajax(javax.servlet.http.HttpServlet servlet, Map<String, String> parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/" + servlet.getClass().getSimpleName());
		request.setParameters(parameters);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getContentAsString();
	}

	@Test
	void sequencerServletAnswersTheNextValueOfTheNamedSequence() throws Exception {
		// Recreates the sequence at 5, so the first two calls answer 5 and 6 on every run.
		jdbc.execute("drop sequence if exists seq_t28");
		jdbc.execute("create sequence seq_t28 start with 5");
		assertTrue(sequence("seq_t28").contains(">5<"));
		assertTrue(sequence("seq_t28").contains(">6<"));
		// An unknown sequence gives an empty body.
		assertEquals("", sequence("seq_t28_none"));
	}

	private static String sequence(String name) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031GetSequencerValue");
		request.setParameter("SequencerName", name);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new P0031GetSequencerValue().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	@SuppressWarnings("unchecked")
	void departmentChooserListsTheUnitsDirectlyBelowTheCompanyAfterABlankRow() {
		// The arguments are the offset 0, the page size 20, an empty sort column, the direction
		// ASC, the criteria map and the custom keys map.
		List<Map<String, String>> rows = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(
				"com.talrarex.util.extension.P0031.inoutMail.P0031DataChooserDzial", "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", new HashMap<>(Map.of("spolka", "S28")), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		// The first row is always the blank one.
		assertEquals("", rows.get(0).get("dzial"));
		// Only the units whose parent is S28 follow: S28-H and S28-K. S28-K-1 sits one level lower
		// and is left out; the rows are sorted here because the chooser's order is not checked.
		assertEquals(List.of("S28-H", "S28-K"), rows.subList(1, rows.size()).stream().map(row -> row.get("dzial")).sorted().toList());
	}

	@Test
	void invoiceDirectionChooserOffersTheRoutesOfTheTaskOrThoseThatTheFieldNames() {
		// Activity 7_zlom_fak_act5 gives three routes, in this order.
		assertEquals(List.of("Zapytanie", "Przekazanie", "Autoryzacja do płatności"), chooser("ProcesObieguFaktur.DATA_CHOOSER_SendDirection",
				Map.of("activityId", "7_zlom_fak_act5"), Map.of()).stream().map(row -> row.get("Kierunek")).toList());
		// The custom key "kierunki" lists its own routes separated by semicolons, and they replace
		// the activity's routes.
		assertEquals(List.of(Map.of("Kierunek", "A"), Map.of("Kierunek", "B")),
				chooser("ProcesObieguFaktur.DATA_CHOOSER_SendDirection", Map.of("activityId", "7_zlom_fak_act5"), Map.of("kierunki", "A;B")));
		// the count that pages the list comes from the task's routes too
		assertEquals(3, new com.talrarex.util.extension.P0031.ProcesObieguFaktur.DATA_CHOOSER_SendDirection()
				.getDataChooserResultSize(new HashMap<>(Map.of("activityId", "7_zlom_fak_act5")), new HashMap<>()));
	}

	/**
	 * Calls the chooser with no custom keys.
	 */
	private static List<Map<String, String>> chooser(String chooser, Map<String, String> criteria) {
		return chooser(chooser, criteria, Map.of());
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> chooser(String chooser, Map<String, String> criteria, Map<String, String> customKeys) {
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.P0031." + chooser,
				"getDataChooserResult", new Object[] { 0, 20, "", "ASC", new HashMap<>(criteria), new HashMap<>(customKeys) },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	/** The IFS database of these tests (java:comp/env/IFSResource). */
	private static JdbcTemplate ifs() {
		// The same URL as in `start`; DB_CLOSE_DELAY=-1 keeps the data between connections.
		JdbcDataSource ifs = new JdbcDataSource();
		ifs.setURL("jdbc:h2:mem:ifs28;MODE=Oracle;DB_CLOSE_DELAY=-1");
		return new JdbcTemplate(ifs);
	}

	/**
	 * Stores or replaces the query of the given name in group zlom_fak, so reruns keep the latest
	 * text.
	 */
	private static void storeQuery(String name, String query) {
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zlom_fak', ?, ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query", name, query);
	}

	@Test
	void invoiceFormChooserRunsTheFieldsStoredQueryOnIfsWithABlankEmployeeFirstAndSearchesNoSupplierWithoutCriteria() {
		// Each statement recreates its own data, so reruns find the same rows.
		ifs().execute("create table if not exists PRAC28 (PERSON_ID varchar(20), FNAME varchar(20), LNAME varchar(20)); delete from PRAC28;"
				+ " insert into PRAC28 values ('P1', 'Jan', 'Nowak'), ('P2', 'Ewa', 'Lis')");
		// @klucz@ is replaced with the typed key; "N*" matches LNAME Nowak through like, so only
		// P1 is found.
		storeQuery("Formularz, pracownicy", "select PERSON_ID, FNAME, LNAME, count(*) over () as COUNT from PRAC28 where LNAME like '@klucz@'");
		// The blank employee row comes before the found rows.
		assertEquals(List.of("", "P1"), chooser("ProcesObieguFaktur.DATA_CHOOSER_Formularz", Map.of("GetDataChooserContentServlet_parameter_query", "N*"),
				Map.of("pole", "pracownicy")).stream().map(row -> row.get("PERSON_ID")).toList());
		// The supplier field with no search criteria gives no rows.
		assertTrue(chooser("ProcesObieguFaktur.DATA_CHOOSER_Formularz", Map.of(), Map.of("pole", "dostawca")).isEmpty());
	}

	@Test
	void invoiceLinesChooserOffersTheAccountsOfIfsAndAnOptionalAccountAsItsOwnDefault() {
		ifs().execute("create table if not exists KONTA28 (CODE_A varchar(20), DESCRIPTION varchar(40)); delete from KONTA28;"
				+ " insert into KONTA28 values ('400', 'Koszty'), ('401', 'Zuzycie'), ('700', 'Przychody')");
		// The key "4*" matches accounts 400 and 401 through like; the query sorts them by code.
		storeQuery("Tab linie faktur, a_konto", "select CODE_A, DESCRIPTION, count(*) over () as COUNT from KONTA28 where CODE_A like '@klucz@' order by CODE_A");
		assertEquals(List.of("400", "401"), chooser("ProcesObieguFaktur.DATA_CHOOSER_TabLinieFak", Map.of("GetDataChooserContentServlet_parameter_query",
				"4*"), Map.of("colName", "a_konto")).stream().map(row -> row.get("CODE_A")).toList());
		// The key OPCJA gives one row of its own, with COUNT "1", and no query result.
		assertEquals(List.of(Map.of("CODE_A", "OPCJA", "DESCRIPTION", "OPCJA", "COUNT", "1")), chooser("ProcesObieguFaktur.DATA_CHOOSER_TabLinieFak",
				Map.of("GetDataChooserContentServlet_parameter_query", "OPCJA"), Map.of("colName", "a_konto")));
		// a column that the chooser does not know has no values
		assertTrue(chooser("ProcesObieguFaktur.DATA_CHOOSER_TabLinieFak", Map.of("GetDataChooserContentServlet_parameter_query", "4*"),
				Map.of("colName", "x_konto")).isEmpty());
	}

	@Test
	void shippingOrderServletsListTheSuppliersOpenOrdersOfMySqlWithTheirIfsSegmentsAndCloseOneForTheProcess() throws Exception {
		// Connects to a database server that must be running on this machine's port 3306.
		org.mariadb.jdbc.MariaDbDataSource mysql = new org.mariadb.jdbc.MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/test?user=root");
		JdbcTemplate mysqlJdbc = new JdbcTemplate(mysql);
		// The table lives in that server's test database.
		mysqlJdbc.execute("create table if not exists zlecenia_sped28 (PROCESSID varchar(40), NR varchar(20), DOSTAWCA varchar(20), SPOLKA varchar(20),"
				+ " STATUS int, PSEUDOKOD varchar(20), DESCRIPTION varchar(40))");
		mysqlJdbc.update("delete from zlecenia_sped28 where PROCESSID = 'p28s'");
		// Two open orders of supplier D28 and one of D29, all for company ZL with pseudo-code SP1.
		mysqlJdbc.update("insert into zlecenia_sped28 values ('p28s', 'ZS/1', 'D28', 'ZL', 0, 'SP1', 'Transport'), ('p28s', 'ZS/2', 'D28', 'ZL', 0, 'SP1',"
				+ " 'Clo'), ('p28s', 'ZS/3', 'D29', 'ZL', 0, 'SP1', 'Inny')");
		// Pseudo-code SP1 maps to segments 401 and B1, which the servlet adds to each order.
		ifs().execute("create table if not exists SEG28 (PSEUDO_CODE varchar(20), CODE_A varchar(20), CODE_B varchar(20)); delete from SEG28;"
				+ " insert into SEG28 values ('SP1', '401', 'B1')");
		// Shared condition of the count and the list: supplier, company, status 0 (open) and a
		// number that matches the key.
		String open = "from zlecenia_sped28 where DOSTAWCA = '@dostawca@' and SPOLKA = '@spolka@' and STATUS = 0 and NR like '@klucz@'";
		storeQuery("Tab linie faktur, zlecenie spedycyjne- mysql COUNT", "select count(*) as COUNT " + open);
		storeQuery("Tab linie faktur, zlecenie spedycyjne- mysql", "select NR, PSEUDOKOD, DESCRIPTION " + open + " order by NR");
		// @PSEUDO_CODE_IN@ is replaced with the list of pseudo-codes found among the orders.
		storeQuery("Tab linie faktur, zlecenie spedycyjne- segmenty", "select PSEUDO_CODE, CODE_A, CODE_B from SEG28 where PSEUDO_CODE in (@PSEUDO_CODE_IN@)");
		// The update closes one order of a process by setting STATUS to 1.
		storeQuery("Tab linie faktur, zlecenie spedycyjne- mysql UPDATE3",
				"UPDATE zlecenia_sped28 set STATUS = 1 where PROCESSID = '@processId@' and NR = '@nrFullOrdersLine@'");
		// Bound only for this test and unbound in `finally`, so later tests see no binding.
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/MySqlZlomrex", mysql);
		try {
			Map<String, String> search = Map.of("processId", "p28s", "queryKey", "ZS", "company", "ZL", "dostawca", "D28");
			// Key ZS for company ZL and supplier D28 lists ZS/1 and ZS/2 with segment 401; ZS/3
			// belongs to D29.
			String orders = ajax(new com.talrarex.servlet.extension.P0031ProcFak_getOrdersSshippingFromMySql(), search);
			assertTrue(orders.contains("ZS/1") && orders.contains("ZS/2") && orders.contains("\"401\"") && orders.contains("\"Transport\"")
					&& !orders.contains("ZS/3"), orders);
			// Closing ZS/1 of process p28s answers OK.
			assertEquals("OK", ajax(new com.talrarex.servlet.extension.P0031ProcFak_ChangeOrdersSshippingStatusInMySql(), Map.of("ProcessId", "p28s",
					"nrFullOrdersLine", "ZS/1")));
			// ZS/1 now has status 1, so only ZS/2 is still listed.
			orders = ajax(new com.talrarex.servlet.extension.P0031ProcFak_getOrdersSshippingFromMySql(), search);
			assertTrue(orders.contains("ZS/2") && !orders.contains("ZS/1"), orders);
			// without the order's line nothing is changed
			assertEquals("", ajax(new com.talrarex.servlet.extension.P0031ProcFak_ChangeOrdersSshippingStatusInMySql(), Map.of("ProcessId", "p28s")));
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/MySqlZlomrex");
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void shippingFormChooserSortsTheFormsOfItsVirtualTableInPolishOrder() {
		// Truncating first keeps exactly these four forms on every run.
		jdbc.execute("create table if not exists tab_formy_wysylki (kol_forma_wysylki varchar(40))");
		jdbc.execute("truncate tab_formy_wysylki");
		jdbc.update("insert into tab_formy_wysylki values ('Zwykła'), ('Łącznik'), ('Kurier'), ('Poczta')");
		List<Map<String, String>> rows = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(
				"com.talrarex.util.extension.P0031.inoutMail.P0031DataChooserFormaPrzesylki", "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", new HashMap<>(), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		// In the Polish alphabet Ł follows K and comes before P. A sort by character code would
		// put Ł after Z.
		assertEquals(List.of("Kurier", "Łącznik", "Poczta", "Zwykła"), rows.stream().map(row -> row.get("formaPrzesylki")).toList());
	}

	@Test
	void pzModuleServiceAnswersThePairedReceiptsAndTheSuppliersOthersOverRpc() throws Exception {
		// Pairs 4 of receipt ZZ/1's 10 units at a unit price of 2.5.
		HashMap<String, String> paired = new HashMap<>(Map.of("Nr ZZ", "ZZ/1", "Nr poz", "1", "Nazwa pozycji", "Blacha", "Ilość", "10",
				"Nowa ilość", "4", "Cena jedn.", "2.5", "Nowa cena jedn.", "2.5", "Wartość", "10"));
		// Saves the pairing for process p28_pz and supplier D28.
		assertTrue(DbFunction.savePzDataToDb("p28_pz", "D28", false, List.of(paired)));
		Method method = Service.class.getMethod("PobierzPZzBazy", String.class, String.class, String.class);
		// Calls PobierzPZzBazy for supplier D28, company ZL and the process, and encodes the
		// answer as GWT RPC; an encoded success begins with //OK.
		String response = RPC.invokeAndEncodeResponse(new PZServerImp(), method, new Object[] { "D28", "ZL", "p28_pz" },
				RPC.getDefaultSerializationPolicy());
		assertTrue(response.startsWith("//OK"), response);
		// ZZ/1 stays offered with the 6 of its 10 that are not paired; the other company's receipt is not offered
		assertTrue(response.contains("\"6.0\"") && response.contains("\"15\"") && response.contains("\"ZZ/2\"") && !response.contains("ZZ/9"), response);
		// The saved pairing of the process keeps its new quantity 4.
		assertEquals("4", DbFunction.getPzDataForProcess("p28_pz").get(0).getNowaIlosc());
	}

	@Test
	void pzModuleComputesTheValueOfAPairedReceiptAboveAHundredThousandToTheCent() throws Exception {
		// ZZ/3 is not among the receipts; one unit at 123456.78 tests how the value is rounded.
		HashMap<String, String> paired = new HashMap<>(Map.of("Nr ZZ", "ZZ/3", "Nr poz", "1", "Nazwa pozycji", "Blacha", "Ilość", "1",
				"Nowa ilość", "1", "Cena jedn.", "123456.78", "Nowa cena jedn.", "123456.78"));
		assertTrue(DbFunction.savePzDataToDb("p28_pzv", "D28", false, List.of(paired)));
		String response = RPC.invokeAndEncodeResponse(new PZServerImp(), Service.class.getMethod("PobierzPZzBazy", String.class, String.class,
				String.class), new Object[] { "D28", "ZL", "p28_pzv" }, RPC.getDefaultSerializationPolicy());
		// The value must be exactly 123456.78, with no extra digit.
		assertTrue(response.startsWith("//OK") && response.contains("\"123456.78\"") && !response.contains("123456.781"), response);
	}

	@Test
	@SuppressWarnings("unchecked")
	void vatChooserRunsItsStoredQueryOnIfsWithTheTypedKeyAndCompany() {
		// The VAT query lists the currency codes of a company's rates; E* becomes a like pattern
		// through @klucz@.
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zlom_fak', 'Tab linie VAT, kod_vat', ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query", "select CURRENCY_CODE as kod_vat, count(*) over () as COUNT"
				+ " from CURRENCY_RATE where COMPANY like '@spolka@' and CURRENCY_CODE like '@klucz@'");
		List<Map<String, String>> rows = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(
				"com.talrarex.util.extension.P0031.ProcesObieguFaktur.DATA_CHOOSER_TabVat", "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", new HashMap<>(Map.of("GetDataChooserContentServlet_parameter_query", "E*", "spolka", "ZL")),
						new HashMap<>(Map.of("colName", "kod_vat")) },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		// ZL has two EUR rate rows, so two rows come back.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).containsValue("EUR"), rows.toString());
	}

	@Test
	void storedQueriesRunOnTheProgramsDatabase() throws Exception {
		// Stored in its own group, zlom_t28, so it does not collide with the zlom_fak queries.
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zlom_t28', 'jednostki', ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query",
				"select organizationalunitsymbol as symbol from pm_organizationalunits where higherorganizationalunitid = 28002");
		// getQueryFromDB returns the stored query text.
		String query = P00031Util.getQueryFromDB("zlom_t28", "jednostki");
		// executeQuery runs the text on the program's database: only S28-K-1 has parent 28002.
		assertEquals(List.of(Map.of("symbol", "S28-K-1")), P00031Util.executeQuery(query));
		// A name with no stored query gives null.
		assertEquals(null, P00031Util.getQueryFromDB("zlom_t28", "brak"));
	}

	@Test
	void amountsRoundHalfUpOnTheirDecimalValue() {
		// 2.345 → 2.35 and -1.005 → -1.01 (half away from zero). As binary doubles both lie just
		// below their halves, so these results need rounding on the decimal value.
		assertEquals(2.35, P00031Util.Round(2.345, 2));
		assertEquals(-1.01, P00031Util.Round(-1.005, 2));
		// The float overload rounds 1.125 to 1.13.
		assertEquals(1.13f, P00031Util.Round(1.125f, 2));
		// 2.5 × 4.5 = 11.25 exactly.
		assertEquals(11.25, P00031Util.multiply(2.5, 4.5));
		// Polish letters become their plain Latin letters, in both upper and lower case.
		assertEquals("Zolw Lodz", P00031Util.plToEngLetters("Żółw Łódź"));
	}

	@Test
	void combinationGeneratorGivesEachChoiceOnceInOrder() {
		List<int[]> combinations = new ArrayList<>();
		// Choosing 2 of 4 gives C(4,2) = 6 index pairs, in lexicographic order.
		new CombinationGenerator(4, 2).forEach(combinations::add);
		assertEquals(6, combinations.size());
		assertArrayEquals(new int[] { 0, 1 }, combinations.get(0));
		assertArrayEquals(new int[] { 2, 3 }, combinations.get(5));
		// Choosing more items than there are throws.
		assertThrows(IllegalArgumentException.class, () -> new CombinationGenerator(2, 3));
	}

	@Test
	void purchaseOrderAcceptanceGoesToTheNextAcceptorUntilTheLastAndAForwardGoesToTheChosenOne() {
		// Two acceptances are needed and none is done: accepting raises the count to 1, moves the
		// task to the second listed acceptor, sets the former acceptor to that acceptor, and names
		// the step "2 z 2".
		AppParameter[] step = acceptance(2L, 0L, "AKCEPTUJ", "");
		assertEquals(List.of(1L, "ewa", "ewa", "2 z 2"), List.of(step[0].the_value, step[1].the_value, step[3].the_value, step[4].the_value));
		// With one acceptance done, the count reaches 2 and the acceptor is still the second
		// listed one.
		step = acceptance(2L, 1L, "AKCEPTUJ", "");
		assertEquals(List.of(2L, "ewa"), List.of(step[0].the_value, step[1].the_value));
		// a forward to "*" gives the task back to the former acceptor
		assertEquals(List.of("adam", ""), List.of(acceptance(2L, 0L, "PRZEKAZ", "adam")[1].the_value, acceptance(2L, 0L, "PRZEKAZ", "adam")[2].the_value));
		// Forwarding to "*" restores osobaAkceptujacaOld.
		assertEquals("stary", acceptance(2L, 0L, "PRZEKAZ", "*")[1].the_value);
	}

	/**
	 * Builds the eight parameters, calls execute by class name, and returns the five that execute
	 * may change, read back after the call.
	 */
	private static AppParameter[] acceptance(Long required, Long done, String action, String forwardTo) {
		AppParameter doneParameter = new AppParameter("lDokonanychAkcept", done);
		AppParameter acceptor = new AppParameter("osobaAkceptujaca", "");
		AppParameter forward = new AppParameter("przekazDo", forwardTo);
		AppParameter old = new AppParameter("osobaAkceptujacaOld", "stary");
		AppParameter stepName = new AppParameter("krokAkceptacji", "");
		new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.P0031.zamZakupu.P0031ChooseAcceptingPerson", "execute",
				new Object[] { new AppParameter("lWymaganychAkcept", required), doneParameter, new AppParameter("osobyAkceptujace", "jan,ewa"),
						acceptor, new AppParameter("dzialanie", action), forward, old, stepName },
				new Class<?>[] { AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class,
						AppParameter.class, AppParameter.class, AppParameter.class });
		return new AppParameter[] { doneParameter, acceptor, forward, old, stepName };
	}
}
