/*
 * Starts the administration test context with the substitution, user, SQL-finder and three
 * controller classes, and seeds it with a substituted user, a substitute, a substitution between
 * them and a cost-centre row. It also creates tables in a second in-memory H2 database in Oracle
 * mode, which the stored data-chooser queries read, and binds both data sources under JNDI names
 * for code that looks them up there. Controllers are driven through a standalone MockMvc, while
 * validators and data choosers are loaded by class name through PlusClassLoader and called
 * directly. Test tables and rows carry an h26, h26c or h38 marker, and several of them are
 * dropped, emptied or upserted before use, so a rerun starts from the same data.
 */
package com.valdador.pwfl.servlet.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.valdador.pwfl.ClientUtilsController;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDaoImpl;
import com.valdador.pwfl.administration.substitution.SubstitutionFinderImpl;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.util.extension.agri.AgriTools;

import com.talrarex.PZ.util.Configuration;
import com.talrarex.PZ.util.FileConfigHolder;
import com.talrarex.util.extension.procesfaktur.other.PzSearcher;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.extension.procesfaktur.datachoosers.AcceptancePath_Department;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeB;
import com.talrarex.util.extension.procesfaktur.datachoosers.PkType;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.procesfaktur.InvoiceProcessController;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The invoice flow's controllers as the dispatcher serves them: a user's name for the form scripts (007_com), and
 * whether the current user stands in for a user of the form's table (008_com), over substitutions stored here; and the
 * acceptor of an Agri cost centre (008_com), its owner; the invoice form's validator of required variables (007_com); the
 * PZ module's list of receipts of 007_com's PzSearcher; 007_com's data choosers, called by class name.
 */
class InvoiceControllersTest {

	private static AnnotationConfigApplicationContext context;
	private static MockMvc mvc;
	/**
	 * The user whose work is delegated; in start it gets a first and last name, a number and the
	 * ownership of cost centre h26-M1.
	 */
	private static User substituted;
	/**
	 * The user who stands in for the substituted one, from the substitution's start time onward.
	 */
	private static User substitute;

	/**
	 * Configuration supplying a UserFinder proxy whose three lookups each run a Hibernate query in
	 * a transaction from the test context's template.
	 */
	static class Users {
		@Bean
		UserFinder userFinder(SessionFactory sessionFactory) {
			return (UserFinder) Proxy.newProxyInstance(UserFinder.class.getClassLoader(), new Class<?>[] { UserFinder.class },
					(proxy, method, args) -> switch (method.getName()) {
						// Finds the user with exactly the given user name; uniqueResult gives null
						// when there is no match.
						case "findByUserName" -> AdministrationTestContext.transaction(context).execute(status -> sessionFactory.getCurrentSession()
								.createQuery("from User where userName = :name").setParameter("name", args[0]).uniqueResult());
						// Runs the caller's DetachedCriteria against the current session and
						// returns the list.
						case "findByCriteria" -> AdministrationTestContext.transaction(context).execute(status -> ((DetachedCriteria) args[0])
								.getExecutableCriteria(sessionFactory.getCurrentSession()).list());
						case "getAll" -> AdministrationTestContext.transaction(context).execute(status -> sessionFactory.getCurrentSession()
								.createQuery("from User").list());
						default -> method.invoke(UserFinder.class, args);
					});
		}
	}

	@BeforeAll
	static void start() {
		// The classes given here join the administration context; the three controllers among them
		// are then served through MockMvc.
		context = AdministrationTestContext.start(SubstitutionDaoImpl.class, SubstitutionFinderImpl.class, Users.class, SQLFinderImpl.class,
				ClientUtilsController.class, DelegationsController.class, InvoiceProcessController.class);
		// Two users are created through the test context, one to be substituted and one to
		// substitute.
		substituted = AdministrationTestContext.user(context);
		substitute = AdministrationTestContext.user(context);
		AdministrationTestContext.transaction(context).executeWithoutResult(status -> {
			// The user is reloaded in this transaction's session, so the name and number changes
			// are written at commit; the number h26-<object id> matches the owner column of the
			// cost-centre row inserted below.
			User user = context.getBean(SessionFactory.class).getCurrentSession().get(User.class, substituted.getObjectId());
			user.setFirstName("Anna");
			user.setLastName("Nowak");
			user.setNumber("h26-" + user.getObjectId());
			Substitution substitution = new Substitution();
			substitution.setSubstituted(substituted);
			substitution.setSubstitute(substitute);
			// The substitution starts at the current time and has no end date set.
			substitution.setStartDate(new LocalDateTime());
			context.getBean(SessionFactory.class).getCurrentSession().save(substitution);
		});
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// Removes earlier cost-centre rows by their h26- prefix, so the insert of h26-M1 that
		// follows does not meet an old copy.
		jdbc.update("delete from pm_cust_mpk where nr_mpk like 'h26-%'");
		// Cost centre h26-M1 is owned through the substituted user's number, which the acceptor
		// test expects to resolve to that user's login.
		jdbc.update("insert into pm_cust_mpk (nr_mpk, nazwa, wlasciciel_id) values ('h26-M1', 'biuro', ?)", "h26-" + substituted.getObjectId());
		JdbcDataSource ifs = new JdbcDataSource();
		// A named in-memory H2 database in Oracle mode; DB_CLOSE_DELAY=-1 keeps it alive after its
		// connections close, so later tests opening the same URL see the tables made here.
		ifs.setURL("jdbc:h2:mem:ifs26;MODE=Oracle;DB_CLOSE_DELAY=-1");
		// VAT codes: two for company 05 and one for company 02, with rates written using a decimal
		// comma.
		new JdbcTemplate(ifs).execute("create table h26_vat (company varchar(20), vat_code varchar(20), description varchar(100), rate varchar(10), "
				+ "tax_type varchar(20)); insert into h26_vat values ('05', 'VAT23', 'Stawka 23', '23,00', 'VAT'), ('05', 'VAT8', 'Stawka 8', '8,00', 'VAT'), "
				+ "('02', 'VAT23', 'Stawka 23', '23,00', 'VAT')");
		// The chooser query is stored by name, and the on-conflict clause replaces it on reruns;
		// :symbol_spolki is a named parameter filled from the chooser's criteria.
		jdbc.update("insert into pm_datachooser_queries (name, query) values ('PF - Kod podatku VAT', ?) on conflict (name) do update set query = excluded.query",
				"select vat_code, description, rate, tax_type from h26_vat where company = :symbol_spolki order by vat_code");
		try {
			// Binds both data sources under java:comp/env names in a JNDI context activated for
			// the whole JVM, so that code looking them up by name finds them.
			SimpleNamingContextBuilder naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
			naming.bind("java:comp/env/PlusWorkflowResource", context.getBean(DataSource.class));
			naming.bind("java:comp/env/IFSResource", ifs);
		} catch (javax.naming.NamingException e) {
			throw new IllegalStateException(e);
		}
		// Exchange rates for EUR on two different days, plus one PK type row for company 05, kind
		// Kosztowa and type Krajowa.
		new JdbcTemplate(ifs).execute("create table h26_kurs (company varchar(20), currency varchar(3), rate_date varchar(10), rate varchar(10));"
				+ " insert into h26_kurs values ('05', 'EUR', '2024-03-01', '4.3210'), ('05', 'EUR', '2024-03-02', '4.5000');"
				+ " create table h26_pk (company varchar(20), kind varchar(20), type varchar(20), pk_type varchar(10), description varchar(40));"
				+ " insert into h26_pk values ('05', 'Kosztowa', 'Krajowa', 'PZK', 'Zakup krajowy')");
		jdbc.update("insert into pm_datachooser_queries (name, query) values ('PF - Kurs CIT', ?) on conflict (name) do update set query = excluded.query",
				"select rate from h26_kurs where company = :symbol_spolki and currency = :waluta and rate_date = :data_kursu");
		jdbc.update("insert into pm_datachooser_queries (name, query) values ('PF - Typ PK', ?) on conflict (name) do update set query = excluded.query",
				"select pk_type, description from h26_pk where company = :symbol_spolki and kind = :rodzaj_faktury and type = :typ_faktury");
		// standaloneSetup serves only these three controller beans, taking them fully wired from
		// the context above rather than from a web context.
		mvc = MockMvcBuilders.standaloneSetup(context.getBean(ClientUtilsController.class), context.getBean(DelegationsController.class),
				context.getBean(InvoiceProcessController.class)).build();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	/**
	 * Performs the request asking for JSON and returns the raw body, which is an empty string when
	 * the controller writes nothing.
	 */
	private static String body(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
	}

	@Test
	void givesTheUsersNameLastNameFirstAndNothingForAnUnknownLogin() throws Exception {
		// The expected real name puts the last name before the first; an unknown login gives an
		// empty JSON object rather than an error.
		assertEquals("{\"inversedUserRealName\":\"Nowak Anna\"}", body(get("/clientUtils/getInversedUserRealName").param("login", substituted.getUserName())));
		assertEquals("{}", body(get("/clientUtils/getInversedUserRealName").param("login", "h26-nobody")));
	}

	@Test
	void tellsWhetherTheCurrentUserStandsInForTheTablesUser() throws Exception {
		// true only in the stored direction, with the substitute as current user and the
		// substituted one in the table; with the roles swapped the answer is false.
		assertEquals("true", body(get("/custom/delegations/CheckDelegations").param("userFromTable", substituted.getUserName())
				.param("currentUser", substitute.getUserName())));
		assertEquals("false", body(get("/custom/delegations/CheckDelegations").param("userFromTable", substitute.getUserName())
				.param("currentUser", substituted.getUserName())));
	}

	@Test
	void theAcceptorOfACostCentreIsItsOwnerAndNoneIsAnError() throws Exception {
		// The owner of h26-M1 comes back as that user's login in lower case behind the prefix the
		// assertion shows, while the unknown cost centre h26-M9 throws.
		assertEquals("animex/" + substituted.getUserName().toLowerCase(),
				AgriTools.wybierzAkceptujacegoOdTypuDekretacji(AgriTools.MPK, "h26-M1", null, null, false, "", "p1"));
		assertThrows(Exception.class, () -> AgriTools.wybierzAkceptujacegoOdTypuDekretacji(AgriTools.MPK, "h26-M9", null, null, false, "", "p1"));
	}

	@Test
	void theInvoiceFormRequiresItsListedVariablesAndNonZeroAmounts() throws Exception {
		// The validator is loaded by name through PlusClassLoader and built with its no-argument
		// constructor.
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader()
				.forName("com.talrarex.util.extension.procesfaktur.validators.FormVariablesValidator").getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		// The parameter lists required variables in brackets, separated by #; kwota_brutto is 0.00
		// and opis only a space, so both are reported while nr_faktury passes.
		validator.validate(new CustomActivityForm("p1", "proces_faktur", "a1", "weryfikacja", "zatwierdz", "jan",
				Map.of("nr_faktury", "FV/1", "kwota_brutto", "0.00", "opis", " ")), errors, new CustomParameter("[nr_faktury#kwota_brutto#opis]", ""));
		assertEquals(List.of("kwota_brutto", "opis"), errors.getFieldErrors().stream().map(ValidationErrors.FieldError::getFieldId).toList());
	}

	@Test
	void theExchangeRateOfTheDayAndThePkTypeComeFromIfsAndNoneForAnUnknownDay() throws Exception {
		// CIT for EUR on a stored day answers that day's rate from the second database, VAT for
		// PLN answers 1 without any row, and a day with no rate gives an empty body.
		assertEquals("{\"exchangeRate\":\"4.3210\",\"tax\":\"CIT\"}", body(get("/invoiceProcess/getExchangeRate").param("tax", "CIT")
				.param("companySymbol", "05").param("currency", "EUR").param("exchangeRateDate", "2024-03-01")));
		assertEquals("{\"exchangeRate\":\"1\",\"tax\":\"VAT\"}", body(get("/invoiceProcess/getExchangeRate").param("tax", "VAT")
				.param("companySymbol", "05").param("currency", "PLN").param("exchangeRateDate", "2024-03-01")));
		assertEquals("", body(get("/invoiceProcess/getExchangeRate").param("tax", "CIT").param("companySymbol", "05").param("currency", "EUR")
				.param("exchangeRateDate", "2024-03-09")));
		// The PK type follows company, kind and type; for type Zagraniczna no row matches, so the
		// chooser counts 0.
		assertEquals("{\"pkType\":\"PZK\"}", body(get("/invoiceProcess/getPkType").param("companySymbol", "05").param("invoiceKind", "Kosztowa")
				.param("invoiceType", "Krajowa")));
		assertEquals(0, new PkType().getDataChooserResultSize(Map.of("symbol_spolki", "05", "rodzaj_faktury", "Kosztowa", "typ_faktury", "Zagraniczna",
				"GetDataChooserContentServlet_parameter_query", ""), Map.of()));
	}

	@Test
	void codeAsColumnCharacteristicAndTheVatCodesRatesComeFromTheirStoredQueries() throws Exception {
		// Opens the same in-memory database as start by its URL; the table is created only when
		// absent and is then emptied, so each run sees exactly one row.
		JdbcDataSource ifs = new JdbcDataSource();
		ifs.setURL("jdbc:h2:mem:ifs26;MODE=Oracle;DB_CLOSE_DELAY=-1");
		new JdbcTemplate(ifs).execute("create table if not exists h38_kod_a (company varchar(20), code varchar(20), description varchar(100), b varchar(1),"
				+ " c varchar(1), d varchar(1), e varchar(1), f varchar(1), g varchar(1), h varchar(1), i varchar(1), j varchar(1)); delete from h38_kod_a;"
				+ " insert into h38_kod_a values ('05', 'A1', 'Koszty', 'T', 'N', 'T', 'N', 'N', 'N', 'N', 'N', 'T')");
		new JdbcTemplate(context.getBean(DataSource.class)).update("insert into pm_datachooser_queries (name, query) values ('PF - Kod A', ?)"
				+ " on conflict (name) do update set query = excluded.query", "select code, description, b, c, d, e, f, g, h, i, j from h38_kod_a where company = :symbol_spolki");
		// The answer holds charakterystyka_kolumn as a JSON string, parsed a second time below;
		// the columns b to j of code A1 are expected to map to kod_b to kod_j.
		Map<?, ?> answer = new com.google.gson.Gson().fromJson(body(get("/invoiceProcess/getColumnCharacteristics").param("companySymbol", "05")
				.param("rowIdx", "3").param("codeA", "A1")), Map.class);
		assertEquals(Map.of("kod_b", "T", "kod_c", "N", "kod_d", "T", "kod_e", "N", "kod_f", "N", "kod_g", "N", "kod_h", "N", "kod_i", "N", "kod_j", "T"),
				new com.google.gson.Gson().fromJson((String) answer.get("charakterystyka_kolumn"), Map.class));
		// Every rate of company 05 comes back keyed by its code, plus xlsRowsCount, the number of
		// rows in xlsData, which is 1 here.
		assertEquals(Map.of("VAT23", "23,00", "VAT8", "8,00", "xlsRowsCount", "1"), new com.google.gson.Gson().fromJson(body(get("/invoiceProcess/getVatRates")
				.contentType(MediaType.APPLICATION_JSON).param("companySymbol", "05").param("xlsData", "[{\"Kod podatku VAT\":\"VAT8\"}]")), Map.class));
	}

	/**
	 * Loads a validator by simple class name from the procesfaktur validators package and runs it
	 * on a form of the ksiegowanie activity with the given variables and parameters, returning the
	 * errors collected.
	 */
	private static ValidationErrors validate(String validatorClass, Map<String, String> variables, CustomParameter... parameters) throws Exception {
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader()
				.forName("com.talrarex.util.extension.procesfaktur.validators." + validatorClass).getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		validator.validate(new CustomActivityForm("p1", "proces_faktur", "a1", "ksiegowanie", "zatwierdz", "jan", variables), errors, parameters);
		return errors;
	}

	@Test
	void theDecreeTableRequiresEachRowsColumnsAndItsCharacteristicsCodes() throws Exception {
		// Row values are separated by semicolons: two rows with codes A1 and A2, opis filled only
		// in row 0, and row 0's characteristics marking kod_b with W.
		Map<String, String> variables = new java.util.HashMap<>(Map.of("kod_a", "A1;A2", "opis", "x;",
				"charakterystyka_kolumn", "{kod_b:'W',kod_c:'',kod_d:'',kod_e:'',kod_f:'',kod_g:'',kod_h:'',kod_i:'',kod_j:''};"));
		// Every code column missing from the map gets two empty cells, so each row has a value in
		// each column.
		for (String code : List.of("kod_b", "kod_c", "kod_d", "kod_e", "kod_f", "kod_g", "kod_h", "kod_i", "kod_j")) {
			variables.putIfAbsent(code, ";");
		}
		// The fourth parameter lists the required columns in brackets, in the same form as the
		// invoice form validator above.
		ValidationErrors errors = validate("AttributionTableColumnsValidator", variables, new CustomParameter("1", ""),
				new CustomParameter("Dekret", ""), new CustomParameter("true", ""), new CustomParameter("[kod_a#opis]", ""));
		// Row 1 lacks opis, and row 0 lacks the kod_b its characteristic W demands; the field
		// errors are expected in that order.
		assertEquals(List.of("1/opis", "0/kod_b"), errors.getFieldErrors().stream().map(e -> e.getRow() + "/" + e.getFieldId()).toList());
		// Characteristics that cannot be parsed give a single global error.
		variables.put("charakterystyka_kolumn", "{bad");
		assertEquals(1, validate("AttributionTableColumnsValidator", variables, new CustomParameter("1", ""),
				new CustomParameter("Dekret", ""), new CustomParameter("true", ""), new CustomParameter("[kod_a#opis]", "")).getGlobalErrors().size());
	}

	@Test
	void anEmptyRequiredTableIsAnErrorOnlyForTheCompanysCooperationInvoices() throws Exception {
		// The same parameter form, this time requiring nr_zam_han in a table that has no rows.
		CustomParameter[] parameters = { new CustomParameter("2", ""), new CustomParameter("Zamówienia", ""), new CustomParameter("true", ""),
				new CustomParameter("[nr_zam_han]", "") };
		// Kooperacja for company 05 gives one global error, while the same empty table for company
		// 02 passes.
		assertEquals(1, validate("MerchantOrdersTableColumnsValidator", Map.of("rodzaj_faktury", "Kooperacja", "symbol_spolki", "05"), parameters)
				.getGlobalErrors().size());
		assertEquals(false, validate("MerchantOrdersTableColumnsValidator", Map.of("rodzaj_faktury", "Kooperacja", "symbol_spolki", "02"), parameters)
				.hasErrors());
	}

	@Test
	void theGrossAmountMustBeTheSumOfTheTablesAndNoPzAfterThePkDate() throws Exception {
		// The net rows 50,1 and 50 (a comma taken as the decimal point) plus VAT 23.2 give 123.3,
		// matching the gross amount; the last PZ date falls after the PK date, so only that
		// warning is expected.
		Map<String, String> variables = new java.util.HashMap<>(Map.of("kwota_brutto", "123.3", "wartosc_netto_dekret", "50,1;50;",
				"kwota_vat_tab_vat", "23.2", "data_pk", "2024-03-01", "data_ostatniej_pz_t_zamowien", "2024-02-01;2024-03-02"));
		assertEquals(List.of("UWAGA! <b>Data ostatniej PZ</b> jest <b>większa</b> od <b>daty PK</b>"),
				validate("TaxAcceptanceValidator", variables).getGlobalErrors());
		// At 123.4 the sum mismatch is reported, and the date warning is not reported alongside
		// it.
		variables.put("kwota_brutto", "123.4");
		assertEquals(List.of("<b> Kwota brutto: 123.40 </b> z nagłowka faktury <b> nie jest zgodna </b> z <b> sumą kwot rozpisanych w tabelach: 123.30 </b>."),
				validate("TaxAcceptanceValidator", variables).getGlobalErrors());
	}

	@Test
	void theVatCodesComeFromTheCompanysIfsQueryFilteredAndCountedWithDecimalPoints() throws Exception {
		String chooser = "com.talrarex.util.extension.procesfaktur.datachoosers.VatCode";
		// The query vat2 is expected to match only VAT23 of company 05, and the rate to come back
		// with a decimal point, 23.00, although it is stored as 23,00.
		Map<String, String> criteria = Map.of("GetDataChooserContentServlet_parameter_query", "vat2", "symbol_spolki", "05");
		// The reflective call picks getDataChooserResult by the listed parameter types; the count
		// call after it should agree with the one row.
		Object rows = new PlusClassLoader().executeClassMethod(chooser, "getDataChooserResult", new Object[] { 0, 20, "", "ASC", criteria, Map.of() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		assertEquals(List.of(Map.of("kod_podatku_vat", "VAT23", "opis", "Stawka 23", "stawka_podatku_vat", "23.00", "typ_podatku", "VAT")), rows);
		assertEquals(1, new PlusClassLoader().executeClassMethod(chooser, "getDataChooserResultSize", new Object[] { criteria, Map.of() },
				new Class<?>[] { Map.class, Map.class }));
	}

	@Test
	void theAcceptancePathsAreTheCompanysVirtualTableRowsFilteredByDepartment() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		jdbc.execute("drop table if exists pf_sciezki_akceptacji_h26");
		// The table's columns come from AcceptancePath_Department.VCOLUMNS, each varchar(100), and
		// the table name ends with h26, the company symbol the criteria pass.
		jdbc.execute("create table pf_sciezki_akceptacji_h26 (" + String.join(" varchar(100), ",
				com.talrarex.util.extension.procesfaktur.datachoosers.AcceptancePath_Department.VCOLUMNS) + " varchar(100))");
		jdbc.update("insert into pf_sciezki_akceptacji_h26 (sciezka_akceptacjidzial, opis) values ('IT', 'informatyka'), ('HR', 'kadry')");
		String chooser = "com.talrarex.util.extension.procesfaktur.datachoosers.AcceptancePath_Department";
		@SuppressWarnings("unchecked")
		List<Map<String, String>> rows = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(chooser, "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", Map.of("GetDataChooserContentServlet_parameter_query", "h", "symbol_spolki", "h26"), Map.of() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		// The query h keeps only the HR row, whose description contains no h, so the match is made
		// on the department.
		assertEquals(List.of("kadry"), rows.stream().map(row -> row.get("opis")).toList());
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> choose(String chooser, Map<String, String> criteria) throws Exception {
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.procesfaktur.datachoosers." + chooser,
				"getDataChooserResult", new Object[] { 0, 20, "", "ASC", criteria, Map.of() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	@Test
	void theMpksAreTheUsersOfTheDepartmentAllWithItsStarOrWhenPostingAndNoneWithoutTheTable() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		jdbc.execute("drop table if exists pf_tabela_uprawnien_do_mpk_h26c");
		// CodeB.VCOLUMNS in insert order: department, cost centre, its name, owner login and
		// permitted logins separated by semicolons; the last HR row uses * as its cost centre.
		jdbc.execute("create table pf_tabela_uprawnien_do_mpk_h26c (" + String.join(" varchar(100), ", CodeB.VCOLUMNS) + " varchar(100))");
		jdbc.update("insert into pf_tabela_uprawnien_do_mpk_h26c values ('IT', 'M1', 'serwis', ?, 'jan;ewa'), ('IT', 'M2', 'siec', 'h26-nobody', 'ewa'),"
				+ " ('HR', 'M1', 'serwis', ?, 'ewa'), ('HR', '*', 'wszystkie', '', 'ewa')", substituted.getUserName(), substituted.getUserName());
		// Criteria for a login and an activity: the first login's department is IT and any other
		// login's is HR; the company symbol h26c names the table.
		java.util.function.BiFunction<String, String, Map<String, String>> criteria = (user, activity) -> Map.of(
				"GetDataChooserContentServlet_parameter_query", "", "symbol_spolki", "h26c", "sTaskUserName", user, "sciezka_akceptacjidzial",
				user.equals("jan") ? "IT" : "HR", "activityId", activity);
		// In acceptance, the first login sees only the IT row listing it, M1, with the owner's
		// full name added from the user table.
		assertEquals(List.of(Map.of("dzial", "IT", "mpk", "M1", "nazwa_mpk", "serwis", "wlasciciel_mpk_login", substituted.getUserName(),
				"osoby_uprawnione_do_mpk", "jan;ewa", "wlasciciel_mpk", "Anna Nowak")), choose("CodeB", criteria.apply("jan", "akceptacja")));
		// The second login's HR department has a * row for it, which is expected to expand to
		// every cost centre, M1 and M2.
		assertEquals(List.of("M1", "M2"), choose("CodeB", criteria.apply("ewa", "akceptacja")).stream().map(row -> row.get("mpk")).toList());
		assertEquals(List.of(), choose("CodeB", criteria.apply("wa", "akceptacja")), "a login inside another login gives no rights");
		// In a posting activity the first login also gets every cost centre, M1 and M2.
		assertEquals(List.of("M1", "M2"), choose("CodeB", criteria.apply("jan", "ksiegowanie_1")).stream().map(row -> row.get("mpk")).toList());
		Map<String, String> noTable = new java.util.HashMap<>(criteria.apply("jan", "ksiegowanie_1"));
		// A company symbol with no such table gives an empty list rather than an error.
		noTable.put("symbol_spolki", "h26none");
		assertEquals(List.of(), choose("CodeB", noTable));
	}

	@Test
	void theSubstantivePersonsAreTheKnownLoginsOfTheDepartmentsPathByNameAndNoneForAnotherDepartment() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		jdbc.execute("drop table if exists pf_sciezki_akceptacji_h26c");
		jdbc.execute("create table pf_sciezki_akceptacji_h26c (" + String.join(" varchar(100), ", AcceptancePath_Department.VCOLUMNS) + " varchar(100))");
		// One IT path whose login list mixes the substitute, an unknown login and empty entries
		// with the substituted user.
		jdbc.update("insert into pf_sciezki_akceptacji_h26c (sciezka_akceptacjidzial, osoba_merytoryczna_login) values ('IT', ?)",
				substitute.getUserName() + ";h26-nobody;;" + substituted.getUserName() + ";");
		// Query nowak matches only the substituted user by name; the unknown login and empty
		// entries produce no row, and the HR department has no path here, so it gets nothing.
		assertEquals(List.of(Map.of("osoba_merytoryczna_login", substituted.getUserName(), "osoba_merytoryczna", "Nowak Anna")), choose("SubstantivePerson",
				Map.of("GetDataChooserContentServlet_parameter_query", "nowak", "symbol_spolki", "h26c", "sciezka_akceptacjidzial", "IT")));
		assertEquals(List.of(), choose("SubstantivePerson",
				Map.of("GetDataChooserContentServlet_parameter_query", "", "symbol_spolki", "h26c", "sciezka_akceptacjidzial", "HR")));
	}

	@Test
	void theConsultantsAreTheUsersByLoginOrNameAndNeverTheAdmin() throws Exception {
		// An upper-cased login still finds the user, and a search for admin offers nothing.
		assertEquals(List.of(Map.of("konsultant", "Nowak Anna", "konsultant_login", substituted.getUserName())),
				choose("Consultant", Map.of("GetDataChooserContentServlet_parameter_query", substituted.getUserName().toUpperCase())));
		assertEquals(List.of(), choose("Consultant", Map.of("GetDataChooserContentServlet_parameter_query", "admin")));
	}

	@Test
	void aNotAttachedReceiptIsValuedAtItsPzLineWithoutDeviationAndAnAttachedOneKeepsItsValues() throws Exception {
		// Writes the default file configuration's file with a semicolon-separated header and two
		// receipts, the first with an invoice value and a deviation, the second without them.
		Path file = Path.of(FileConfigHolder.getInstance().getDefault().getPath());
		Files.createDirectories(file.toAbsolutePath().getParent());
		Files.writeString(file, "RECEIPT_KEY;WARTOSC_POZYCJI_PZ;WARTOSC_Z_FAKTURY;ODCHYLENIE_CENOWE\nh26-1;100.00;90.00;-10.00\nh26-2;250.00;;\n");
		String[] attached = { "h26-1" };
		// With false, only the receipt not attached, h26-2, is listed, with its invoice value
		// taken from its PZ line, 250.00, and deviation 0.00; with true, the attached h26-1 keeps
		// its stored values.
		assertEquals(List.of(Map.of("RECEIPT_KEY", "h26-2", "WARTOSC_POZYCJI_PZ", "250.00", "WARTOSC_Z_FAKTURY", "250.00", "ODCHYLENIE_CENOWE", "0.00")),
				new PzSearcher().getPZ(false, new Configuration(), Map.of(), 0, 10, null, null, null, null, null, null, attached, null).getRecords());
		assertEquals(List.of(Map.of("RECEIPT_KEY", "h26-1", "WARTOSC_POZYCJI_PZ", "100.00", "WARTOSC_Z_FAKTURY", "90.00", "ODCHYLENIE_CENOWE", "-10.00")),
				new PzSearcher().getPZ(true, new Configuration(), Map.of(), 0, 10, null, null, null, null, null, null, attached, null).getRecords());
	}

	@Test
	void theBookingsGrossAmountIsTheTablesSumAndEachNpzRowIsFilledAsItsCharacteristicsRequire() throws Exception {
		// Three rows: two NPZ rows with net 60,5 and 39.5, which give 100, plus VAT 23 match the
		// gross 123; the ZPZ row is empty, and only row 0's characteristics demand kod_b, which it
		// has.
		Map<String, String> variables = new java.util.HashMap<>(Map.of("kwota_brutto", "123", "wartosc_netto_dekret", "60,5;39.5;",
				"kwota_vat_tab_vat", "23", "typ_linii", "NPZ;NPZ;ZPZ", "procent_wartosci_dekret", "60;40;", "kod_a", "A1;A2;", "opis", "x;y;",
				"kod_b", "B1;;", "charakterystyka_kolumn", "{kod_b:'W'};{kod_b:''};"));
		assertEquals(false, validate("BookingValidator", variables).hasErrors());
		// The gross amount becomes 124 against the table sum of 123, row 1 loses opis and row 0
		// loses kod_b.
		variables.putAll(Map.of("kwota_brutto", "124", "opis", "x;;", "kod_b", ";;"));
		ValidationErrors errors = validate("BookingValidator", variables);
		assertEquals(List.of("<b> Kwota brutto: 124.00 </b> z nagłowka faktury <b> nie jest zgodna </b> z <b> sumą kwot rozpisanych w tabelach: 123.00 </b>."),
				errors.getGlobalErrors(), "the amounts do not stop the rows' checks");
		// Field errors are written as variable set, row and field, and both fall in set 1.
		assertEquals(List.of("1/1/opis", "1/0/kod_b"), errors.getFieldErrors().stream().map(e -> e.getVariableSet() + "/" + e.getRow() + "/" + e.getFieldId()).toList());
		assertEquals("Dla kodu A: <b>A1</b> należy uzupełnić kolumnę <b>KOD B</b>.", errors.getFieldErrors().get(1).getMessage());
		// An empty characteristic for an NPZ row, like a malformed one after it, gives the single
		// general error about the code elements.
		variables.putAll(Map.of("kwota_brutto", "123", "opis", "x;y;", "charakterystyka_kolumn", ";{kod_b:''};"));
		assertEquals(List.of("Wystąpił problem podczas walidacji elementów kodu."), validate("BookingValidator", variables).getGlobalErrors());
		variables.put("charakterystyka_kolumn", "{kod_b:'W';{kod_b:''};");
		assertEquals(List.of("Wystąpił problem podczas walidacji elementów kodu."), validate("BookingValidator", variables).getGlobalErrors());
	}

	@Test
	void theSubstantiveDescriptionIsCheckedOneGroupAtATimeByTheCompanysRules() throws Exception {
		String validator = "SubstantiveDescriptionValidator";
		// Writes each field error as variable set, row and field, so whole error lists can be
		// compared.
		java.util.function.Function<ValidationErrors, List<String>> cells = errors -> errors.getFieldErrors().stream()
				.map(e -> e.getVariableSet() + "/" + e.getRow() + "/" + e.getFieldId()).toList();
		// A company 28 invoice that needs verification, with a contract number, differing payment
		// dates with a stated reason, and net 150 matching 100 plus 50.
		Map<String, String> variables = new java.util.HashMap<>(Map.of("symbol_spolki", "28", "faktura_wymaga_weryfika", "Tak", "nr_umowy", "U/1",
				"termin_platnosci_z_fakt", "2024-03-01;2024-03-05", "planowany_termin_platno", "2024-03-01;2024-03-09", "podstawa_rozbieznosci_m", "negocjacje",
				"kwota_netto", "150", "wartosc_netto_dekret", "100", "wart_z_fakt_tab_zam", "50", "sposob_platnosci", "V"));
		// Two employee rows, a kod_f of 28-1 in row 0 that has its action id, and a plain code in
		// row 1 that does not need one.
		variables.putAll(Map.of("nr_pracownika", "P1;P2", "kod_f", "28-1;X", "id_dzialania", "D1;"));
		assertEquals(false, validate(validator, variables).hasErrors());
		// Emptying the contract and raising the net to 151 is expected to report only the contract
		// field.
		variables.putAll(Map.of("nr_umowy", "", "kwota_netto", "151"));
		assertEquals(List.of("null/null/nr_umowy"), cells.apply(validate(validator, variables)), "the contract's group stops the amounts' check");
		variables.put("nr_umowy", "U/1");
		// With the contract restored, 151 against 100 plus 50 is reported as the amount mismatch.
		assertEquals(List.of("<b> Kwota netto: 151.00 </b> z nagłowka faktury <b> nie jest zgodna </b> z <b> sumą kwot rozpisanych w tabelach: 150.00 </b>."),
				validate(validator, variables).getGlobalErrors());
		variables.putAll(Map.of("kwota_netto", "150", "podstawa_rozbieznosci_m", ""));
		assertEquals(1, validate(validator, variables).getGlobalErrors().size(), "the payment dates differ without a reason");
		// Row 1 without an employee number is reported in variable set 0.
		variables.putAll(Map.of("podstawa_rozbieznosci_m", "negocjacje", "nr_pracownika", "P1;", "id_dzialania", ";"));
		assertEquals(List.of("0/1/nr_pracownika"), cells.apply(validate(validator, variables)));
		variables.put("nr_pracownika", "P1;P2");
		assertEquals(List.of("1/0/id_dzialania"), cells.apply(validate(validator, variables)), "a 28- project's row needs its action id");
		// Company 03 with these row codes is expected to fail as a single global contract error
		// instead of any field errors.
		variables.putAll(Map.of("symbol_spolki", "03", "etap_dodania_wiersza", "a;b", "kod_b", "B;B", "kod_i", "I;I", "kod_f", "F1;"));
		assertEquals(List.of("Kontrakt jest niepoprawny. Uzupełnij dane kontraktu w systemie IFS (zakładka \"Dane kontraktu\")."),
				validate(validator, variables).getGlobalErrors());
	}
}
