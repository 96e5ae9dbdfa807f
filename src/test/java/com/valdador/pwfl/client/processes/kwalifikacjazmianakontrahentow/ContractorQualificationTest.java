/*
 * Builds a Spring context from the administration test configuration and the SQL finder, with the
 * user finder, document finder and document class service replaced by proxies that answer by fixed
 * rules. Before the tests it refills the dictionary and delegation rate tables with JDBC, writes
 * one exchange rate table for a local rates server and stores three users. Each test then loads a
 * chooser or validator by class name through PlusClassLoader, or passes a built delegation record
 * to DelegationBeforeSave, inside a transaction.
 */
package com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del;
import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del_ilosci;
import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del_trasa;
import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del_wydatki;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.p5000.automatictask.delegation.DelegationBeforeSave;
import com.valdador.pwfl.search.sql.SQLFinderImpl;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.nbp.NbpRatesStandIn;

/**
 * The data choosers and form validators of 001_com, each loaded by the class name that a form's
 * declaration gives, over dictionaries, users and documents that the test makes; the delegation
 * settlement's variables over the company's rates and a bank rate table that the test makes.
 */
class ContractorQualificationTest {

	/**
	 * Key of the criteria entry that holds the typed text, as GetProviderNr and GetGroupUsers take
	 * it.
	 */
	private static final String QUERY = "GetDataChooserContentServlet_parameter_query";
	/**
	 * A prefix from the clock, kept below a million, separates this run's users and group from
	 * those of earlier runs, which are never deleted.
	 */
	private static final String RUN = "i29" + System.nanoTime() % 1000000;
	private static final String PACKAGE = "com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow.datachoosers.";
	private static AnnotationConfigApplicationContext context;
	private static NbpRatesStandIn nbp;

	@BeforeAll
	static void start() throws Exception {
		context = new AnnotationConfigApplicationContext();
		context.register(AdministrationTestContext.class, SQLFinderImpl.class);
		// Only findUserNamesByGroups is answered, by an HQL query over the users' group names; any
		// other method passes its first argument, cast to DetachedCriteria, to
		// UserDao.findByCriteria.
		context.registerBean(UserFinder.class, () -> answering(UserFinder.class, (name, args) -> name.equals("findUserNamesByGroups")
				? context.getBean(SessionFactory.class).getCurrentSession()
						.createQuery("select u.userName from User u join u.groups g where g.name in :groups", String.class)
						.setParameterList("groups", (List<?>) args[0]).list()
				: context.getBean(UserDao.class).findByCriteria((DetachedCriteria) args[0])));
		// The proxy is registered under the bean name transactionAwareDocumentFinder, so a lookup
		// by that name gets it.
		context.registerBean("transactionAwareDocumentFinder", DocumentFinder.class, () -> answering(DocumentFinder.class, (name, args) -> {
			WfDocument document = new WfDocument();
			// Every returned document has class 7, the id given for umowa. Because && binds
			// tighter than ||, p1 gets the document from any finder method, p3 gets it only from
			// getDocumentsFromProcess, and any other process gets an empty list.
			document.setDocumentClassId(7L);
			// p3 holds its document in another activity: only the whole process's list shows it
			return "p1".equals(args[0]) || "p3".equals(args[0]) && name.equals("getDocumentsFromProcess") ? List.of(document) : List.of();
		}));
		context.registerBean(DocumentClassService.class, () -> answering(DocumentClassService.class, (name, args) -> {
			DocumentClass documentClass = new DocumentClass();
			// The class named umowa gets 7, matching the documents above; any other name gets 8
			// and so matches none.
			documentClass.setId("umowa".equals(args[0]) ? 7L : 8L);
			return documentClass;
		}));
		context.refresh();
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// The dictionary tables are emptied before filling, so each run sees only the rows below.
		for (String table : List.of("pm_tab_countries", "pm_tab_currencies", "pm_tab_material_groups", "pm_tab_obszary_zakupow",
				"pm_custom_kontrahenci", "pm_idx_pr_zm_poj")) {
			jdbc.update("delete from " + table);
		}
		jdbc.update("insert into pm_tab_countries values ('PL', 'Polska'), ('DE', 'Niemcy'), ('PT', 'Portugalia')");
		jdbc.update("insert into pm_tab_currencies values ('EUR'), ('PLN'), ('USD')");
		jdbc.update("insert into pm_tab_material_groups values ('Opakowania'), ('Surowce')");
		// The IT area's responsible login is this run's anna, while Logistyka names a login with
		// no user.
		jdbc.update("insert into pm_tab_obszary_zakupow values ('IT', ?), ('Logistyka', 'nobody')", RUN + "anna");
		jdbc.update("insert into pm_custom_kontrahenci values ('K-100', 'Alfa', 'Polna 1', '00-950 Warszawa', 'PL', '111', 'DOSTAWCA'),"
				+ " ('K-101', 'Beta', 'Leśna 2', 'Kraków', 'PL', '222', 'ODBIORCA')");
		jdbc.update("insert into pm_idx_pr_zm_poj values ('WA 12345')");
		jdbc.update("delete from pm_custom_delegacje_ikea");
		jdbc.update("delete from pm_custom_delegacje_diety_ikea");
		// These single rows supply the 0.8 and 45 figures that the settlement test's numbers are
		// built on.
		jdbc.update("insert into pm_custom_delegacje_ikea values (0.8, 45)");
		jdbc.update("insert into pm_custom_delegacje_diety_ikea values ('Polska', 45)");
		Path tables = Files.createTempDirectory("nbp");
		// One table with a single EUR line at 4,2500 per unit, in the directory the rates server
		// serves from.
		Files.writeString(tables.resolve("a001z260105.xml"), "<tabela_kursow typ=\"A\">\n<pozycja>\n<przelicznik>1</przelicznik>\n"
				+ "<kod_waluty>EUR</kod_waluty>\n<kurs_sredni>4,2500</kurs_sredni>\n</pozycja>\n</tabela_kursow>\n");
		// Port 0 asks the system for a free port, and the socket is closed before the server
		// starts so that the server can bind the port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			nbp = new NbpRatesStandIn(socket.getLocalPort(), tables.toString());
			// The server's address goes into the nbp.url system property, where the code under
			// test looks for it.
			System.setProperty("nbp.url", "http://localhost:" + socket.getLocalPort());
		}
		nbp.start();
		AdministrationTestContext.transaction(context).executeWithoutResult(status -> {
			UserGroup group = new UserGroup(RUN + "buyers");
			context.getBean(SessionFactory.class).getCurrentSession().save(group);
			for (String[] person : new String[][] { { "anna", "Anna", "Nowak" }, { "jan", "Jan", "Kowal" }, { "ewa", "Ewa", "Lis" } }) {
				User user = new User(RUN + person[0]);
				user.setFirstName(person[1]);
				user.setLastName(person[2]);
				// Anna and Jan join the group and Ewa does not, which the group chooser test
				// relies on.
				if (!person[0].equals("ewa")) {
					user.getGroups().add(group);
				}
				context.getBean(UserDao.class).save(user);
			}
		});
	}

	@AfterAll
	static void stop() {
		nbp.stop();
		context.close();
	}

	/**
	 * Loads the chooser by class name through a new PlusClassLoader and calls getDataChooserResult
	 * in a transaction with 0, 10, two empty strings and HashMap copies of both maps. The copies
	 * are mutable, which the Map.of arguments are not.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> choose(String chooser, Map<String, String> criteria, Map<String, String> customKeys) {
		return AdministrationTestContext.transaction(context).execute(status -> (List<Map<String, String>>) new PlusClassLoader()
				.executeClassMethod(PACKAGE + chooser, "getDataChooserResult",
						new Object[] { 0, 10, "", "", new HashMap<>(criteria), new HashMap<>(customKeys) },
						new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class }));
	}

	private static List<String> column(List<Map<String, String>> rows, String column) {
		return rows.stream().map(row -> row.get(column)).toList();
	}

	@Test
	void choosersGiveTheDictionaryRowsThatHoldTheTypedText() {
		// The match ignores case, since a lowercase p finds PL and PT but not DE.
		assertEquals(List.of(Map.of("kraj", "PL", "nazwa_kraju", "Polska"), Map.of("kraj", "PT", "nazwa_kraju", "Portugalia")),
				choose("GetCountryCodes", Map.of("kraj", "p"), Map.of()));
		assertEquals(List.of("EUR"), column(choose("GetCurrencies", Map.of("waluta", "eu"), Map.of()), "waluta"));
		// row finds Surowce only in the middle of the word, so choosers match anywhere in the
		// text, not just at its start.
		assertEquals(List.of("Surowce"), column(choose("GetMaterialGroup", Map.of("grupa_materialowa", "row"), Map.of()), "grupa_materialowa"));
		// an exact name keeps the whole list
		assertEquals(List.of("Cash"), column(choose("GetPaymentMethods", Map.of("metoda_platnosci", "ca"), Map.of()), "metoda_platnosci"));
		assertEquals(2, choose("GetPaymentMethods", Map.of("metoda_platnosci", "cash"), Map.of()).size());
		// the responsible user's full name; an unknown login leaves it empty
		assertEquals(List.of(Map.of("obszar", "IT", "osoba_odpowiedzialna", "Anna Nowak", "osoba_odpowiedzialna_login", RUN + "anna")),
				choose("GetShoppingAreas", Map.of("obszar", "it"), Map.of()));
		// Logistyka's login matches no user, so the full name is an empty string rather than
		// missing.
		assertEquals(List.of(""), column(choose("GetShoppingAreas", Map.of("obszar", "log"), Map.of()), "osoba_odpowiedzialna"));
	}

	@Test
	void contractorNumbersOfTheTypeWithTheCitySplitFromItsPostCode() {
		// K-1 matches both numbers, and the lowercase type then narrows them to the DOSTAWCA row,
		// so the type also ignores case.
		List<Map<String, String>> rows = choose("GetProviderNr", Map.of(QUERY, "K-1", "typ_kontrahenta", "dostawca"), Map.of());
		assertEquals(List.of("K-100"), column(rows, "nr_kontrahenta_movex"));
		// The address line holding a post code and a city is split into its two parts.
		assertEquals("Warszawa", rows.get(0).get("miejscowosc_from_text"));
		assertEquals("00-950", rows.get(0).get("kod_pocztowy_from_text"));
		// A city with no post code in front leaves the post code empty.
		assertEquals("", choose("GetProviderNr", Map.of(QUERY, "K-101", "typ_kontrahenta", "odbiorca"), Map.of()).get(0).get("kod_pocztowy_from_text"));
	}

	@Test
	void groupUsersAreTheMembersOfTheConfiguredGroupByName() {
		// The group comes through the custom keys; an matches Anna and Jan, both members, and they
		// come back in this order.
		List<Map<String, String>> rows = choose("GetGroupUsers", Map.of(QUERY, "an"), Map.of("group", RUN + "buyers"));
		assertEquals(List.of(RUN + "jan", RUN + "anna"), column(rows, "user_login"));
		// An empty group name yields no rows at all.
		assertEquals(List.of(), choose("GetGroupUsers", Map.of(QUERY, ""), Map.of("group", "")));
	}

	@Test
	void aRegistrationNumberToSettleMustBeAVehicleOfTheVehicleProcess() throws Exception {
		String validator = "com.valdador.client.validators.VNrRejestracyjny";
		assertFalse(validate(validator, "p1", new CustomParameter("nr", "WA 12345"), new CustomParameter("km", "12,5")).hasErrors());
		// An unknown number passes while no kilometres are to be settled.
		assertFalse(validate(validator, "p1", new CustomParameter("nr", "XX 1"), new CustomParameter("km", "0")).hasErrors());
		assertEquals(List.of("Samochód o nr rejestracyjnym XX 1 nie został odnaleziony w bazie.",
				"Proszę podać poprawny nr rejestracyjny w Module rozliczenia delegacji."),
				validate(validator, "p1", new CustomParameter("nr", "XX 1"), new CustomParameter("km", "3")).getGlobalErrors());
		// An empty km value gives only the km error, even with an unknown number.
		assertEquals(List.of("Proszę podać poprawną ilość km. do rozliczenia."),
				validate(validator, "p1", new CustomParameter("nr", "XX 1"), new CustomParameter("km", "")).getGlobalErrors());
	}

	@Test
	void aDocumentIsRequiredWhenTheFieldHasTheExpectedNumber() throws Exception {
		String validator = "com.valdador.client.validators.ValidateDocumentByCriteria";
		// The parameters are read by position: kwota_netto carries the field's value, which is
		// read with a decimal comma so that 5,0 equals the 5 of the last parameter, and umowa is
		// the document class required.
		CustomParameter[] equalToFive = { new CustomParameter("TRUE", ""), new CustomParameter("umowa", ""),
				new CustomParameter("kwota_netto", "5,0"), new CustomParameter("TRUE", ""), new CustomParameter("5", "") };
		assertFalse(validate(validator, "p1", equalToFive).hasErrors());
		// p2 has no documents, so the error names the field with its underscore shown as a space.
		assertEquals(List.of("Dla wartości  równej '5' w polu kwota netto należy dodać dokument do klasy umowa"),
				validate(validator, "p2", equalToFive).getGlobalErrors());
		// With the first parameter TRUE, p3 still fails, since its document shows only in the
		// whole process's list.
		assertEquals(1, validate(validator, "p3", equalToFive).getGlobalErrors().size());
		equalToFive[0] = new CustomParameter("FALSE", "");
		// With FALSE the validator looks at the whole process, where p3's document is found.
		assertFalse(validate(validator, "p3", equalToFive).hasErrors());
		equalToFive[2] = new CustomParameter("kwota_netto", "6");
		// A value of 6 is not the expected 5, so no document is needed even for p2.
		assertFalse(validate(validator, "p2", equalToFive).hasErrors());
	}

	@Test
	void delegationSettlementAddsTheExpensesAtTheBanksRatesAndTheCompanysAllowancesAndMileage() {
		// The first line's book rate is formatted with the default locale's decimal separator, so
		// the expected text takes the separator from there.
		char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		// 1800 minutes is one stay of 30 hours. The 264.0 total is 80.0 for mileage, plus 54.0
		// allowance (1.5 × 45 = 67.5 less 0.3 × 45 = 13.5), plus 45.0 for the night, plus 85.0 of
		// expenses. The 150 km count both legs, of which only the 100 private ones are settled. In
		// the three-row run, 63.0 is that 54.0 plus 9.0 for 10 h (22.5 less 13.5), with nothing
		// for 5 h.
		Map<String, Object> variables = settle("nie", "EUR", 1800);
		// The first line is the variables' own Hotel at 10 EUR and the second is the record's Taxi
		// at 20 EUR. Both are converted at the table's 4.25 instead of the expense's own 4.0,
		// giving 42.5 and 85.0, which add up to 127.5.
		assertEquals(List.of("D/1;D/1", "Hotel;Taxi", "10;20.0", "4,25;4.25", "42.5;85.0", "4" + separator + "2500;4.25",
				"42.5;85.0", "127.5", "2026-01-02"), values(variables, "id_delegacji_tko", "opis_linii", "kwota_brutto_w_walucie", "kurs_waluty_kosztu",
				"kwota_brutto_w_pln", "kurs_ksiegowy", "kwota_wg_kursu", "podsumowanie_kosztow", "data_kursu"));
		// 100 km of the private car at 0.8; a day and 6 h in Poland at 45 is 1.5 rates, less 0.3 for a lunch; a night at 45
		assertEquals(List.of("80.0", "150.0", "100.0", "54.0", "45.0", "85.0", "264.0"), values(variables, "ryczalt_za_dojazdy_ikea", "ilosc_km",
				"ilosc_km_do_rozliczenia", "dieta_krajowa_ikea", "ryczalt_za_nocleg_ikea", "wydatki_ikea", "podsum_kosztow_ikea"));
		// each row in Poland adds its own allowance: 10 h is half a rate less 0.3 for a lunch, 5 h is none
		assertEquals(List.of("63.0", "318.0"), values(settle("nie", "EUR", 1800, 600, 300), "dieta_krajowa_ikea", "podsum_kosztow_ikea"));
		// an integration trip earns no allowances and takes the record's mileage; a line without a currency gets rate 0
		variables = settle("tak", "", 1800);
		// The first line at rate 0 gives 0.0 while the taxi keeps its 85.0, and pdf_d_kraj stays
		// empty.
		assertEquals(List.of("0" + separator + "0000;4.25", "0.0;85.0", "70.0", "0.5", "0.0", ""),
				values(variables, "kurs_ksiegowy", "kwota_wg_kursu", "ryczalt_za_dojazdy_ikea", "stawka_za_km", "dieta_krajowa_ikea", "pdf_d_kraj"));
	}

	/**
	 * Builds a delegation record with one EUR taxi expense at its own rate 4.0, a 100 km
	 * private-car leg, a 50 km train leg, kilometrowka 70.0 at 0.5, and one row in Polska per
	 * minutes value, each with niezapewnione_noclegi and zapewnione_obiady at 1. It passes the
	 * record with the variables of a first Hotel line in the given currency to
	 * DelegationBeforeSave.beforeWriteToProcess in a transaction.
	 */
	private static Map<String, Object> settle(String integration, String currency, int... minutesInPoland) {
		DB_roz_del delegation = new DB_roz_del();
		delegation.setNr_delegacji("D/1");
		delegation.setKoszty_paliwa("Nie przedstawiono");
		delegation.setKilometrowka(70.0);
		delegation.setStawka_za_1_km(0.5);
		delegation.setData_wydania_zaliczki("2026-01-02 10:00:00");
		DB_roz_del_wydatki expense = new DB_roz_del_wydatki();
		expense.setNazwa_wydatku("Taxi");
		expense.setKoszt(20.0);
		expense.setWaluta("EUR");
		expense.setKurs(4.0);
		expense.setData("2026-01-06");
		delegation.getWydatki().add(expense);
		for (String[] leg : new String[][] { { "Samochód prywatny", "100" }, { "Pociąg", "50" } }) {
			DB_roz_del_trasa trasa = new DB_roz_del_trasa();
			trasa.setSrodek_transportu(leg[0]);
			trasa.setKm(Double.valueOf(leg[1]));
			delegation.getTrasa().add(trasa);
		}
		for (int minutes : minutesInPoland) {
			DB_roz_del_ilosci poland = new DB_roz_del_ilosci();
			poland.setKraj("Polska");
			poland.setMinuty_w_delegacji(minutes);
			poland.setNiezapewnione_noclegi(1);
			poland.setCalodobowe_wyzywienie("Nie");
			poland.setZapewnione_obiady(1);
			poland.setZapewnione_kolacje(0);
			poland.setWaluta("PLN");
			poland.setRyczalt_noclegi(30.0);
			poland.setDieta_w_walucie_kraju(60.0);
			delegation.getIlosci().add(poland);
		}
		// Map.of takes at most ten pairs, so the remaining three variables go in through putAll,
		// and the HashMap copy keeps the map writable.
		Map<String, Object> variables = new HashMap<>(Map.of("opis_linii", "Hotel", "kwota_brutto_w_walucie", "10", "waluta_kosztu", currency,
				"kurs_waluty_kosztu", "4,25", "kwota_brutto_w_pln", "", "id_delegacji_tko", "D/1", "data_rozliczenia", "2026-01-08",
				"kwota_zaliczki", 100.0, "potwierdzam_pobranie_za", "TAK", "medycyna_pracy", integration));
		variables.putAll(Map.of("integracja", integration, "odleglosc_50km", "nie", "rodzaj_delegacji", "Krajowa"));
		return AdministrationTestContext.transaction(context).execute(status -> DelegationBeforeSave.beforeWriteToProcess(variables, delegation));
	}

	/**
	 * Looks up each name in order; a name that is absent gives null.
	 */
	private static List<Object> values(Map<String, Object> variables, String... names) {
		return java.util.Arrays.stream(names).map(variables::get).toList();
	}

	/**
	 * Creates the validator by name through PlusClassLoader with its no-argument constructor, runs
	 * validate in a transaction on a form for the given process, and returns the errors it
	 * collected.
	 */
	private static ValidationErrors validate(String className, String processId, CustomParameter... parameters) throws Exception {
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader().forName(className)
				.getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		AdministrationTestContext.transaction(context).executeWithoutResult(status -> validator.validate(
				new CustomActivityForm(processId, "kwalifikacja", "a1", "zadanie", "dalej", "jan", Map.of()), errors, parameters));
		return errors;
	}

	/**
	 * Returns a JDK proxy of the interface that sends every call to answer with the method's name
	 * and arguments. Object's own methods, such as equals or toString, are invoked on the lambda
	 * instead, so the proxy still behaves as an ordinary object.
	 */
	private static <T> T answering(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args) : answer.apply(method.getName(), args)));
	}
}
