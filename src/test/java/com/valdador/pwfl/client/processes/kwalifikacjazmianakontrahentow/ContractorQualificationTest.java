package com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import com.valdador.pwfl.search.sql.SQLFinderImpl;

import java.lang.reflect.Proxy;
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

/**
 * The data choosers and form validators of 001_com, each loaded by the class name that a form's
 * declaration gives, over dictionaries, users and documents that the test makes.
 */
class ContractorQualificationTest {

	private static final String QUERY = "GetDataChooserContentServlet_parameter_query";
	private static final String RUN = "i29" + System.nanoTime() % 1000000;
	private static final String PACKAGE = "com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow.datachoosers.";
	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext();
		context.register(AdministrationTestContext.class, SQLFinderImpl.class);
		context.registerBean(UserFinder.class, () -> answering(UserFinder.class, (name, args) -> name.equals("findUserNamesByGroups")
				? context.getBean(SessionFactory.class).getCurrentSession()
						.createQuery("select u.userName from User u join u.groups g where g.name in :groups", String.class)
						.setParameterList("groups", (List<?>) args[0]).list()
				: context.getBean(UserDao.class).findByCriteria((DetachedCriteria) args[0])));
		context.registerBean("transactionAwareDocumentFinder", DocumentFinder.class, () -> answering(DocumentFinder.class, (name, args) -> {
			WfDocument document = new WfDocument();
			document.setDocumentClassId(7L);
			return "p1".equals(args[0]) ? List.of(document) : List.of();
		}));
		context.registerBean(DocumentClassService.class, () -> answering(DocumentClassService.class, (name, args) -> {
			DocumentClass documentClass = new DocumentClass();
			documentClass.setId("umowa".equals(args[0]) ? 7L : 8L);
			return documentClass;
		}));
		context.refresh();
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		for (String table : List.of("pm_tab_countries", "pm_tab_currencies", "pm_tab_material_groups", "pm_tab_obszary_zakupow",
				"pm_custom_kontrahenci", "pm_idx_pr_zm_poj")) {
			jdbc.update("delete from " + table);
		}
		jdbc.update("insert into pm_tab_countries values ('PL', 'Polska'), ('DE', 'Niemcy'), ('PT', 'Portugalia')");
		jdbc.update("insert into pm_tab_currencies values ('EUR'), ('PLN'), ('USD')");
		jdbc.update("insert into pm_tab_material_groups values ('Opakowania'), ('Surowce')");
		jdbc.update("insert into pm_tab_obszary_zakupow values ('IT', ?), ('Logistyka', 'nobody')", RUN + "anna");
		jdbc.update("insert into pm_custom_kontrahenci values ('K-100', 'Alfa', 'Polna 1', '00-950 Warszawa', 'PL', '111', 'DOSTAWCA'),"
				+ " ('K-101', 'Beta', 'Leśna 2', 'Kraków', 'PL', '222', 'ODBIORCA')");
		jdbc.update("insert into pm_idx_pr_zm_poj values ('WA 12345')");
		AdministrationTestContext.transaction(context).executeWithoutResult(status -> {
			UserGroup group = new UserGroup(RUN + "buyers");
			context.getBean(SessionFactory.class).getCurrentSession().save(group);
			for (String[] person : new String[][] { { "anna", "Anna", "Nowak" }, { "jan", "Jan", "Kowal" }, { "ewa", "Ewa", "Lis" } }) {
				User user = new User(RUN + person[0]);
				user.setFirstName(person[1]);
				user.setLastName(person[2]);
				if (!person[0].equals("ewa")) {
					user.getGroups().add(group);
				}
				context.getBean(UserDao.class).save(user);
			}
		});
	}

	@AfterAll
	static void stop() {
		context.close();
	}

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
		assertEquals(List.of(Map.of("kraj", "PL", "nazwa_kraju", "Polska"), Map.of("kraj", "PT", "nazwa_kraju", "Portugalia")),
				choose("GetCountryCodes", Map.of("kraj", "p"), Map.of()));
		assertEquals(List.of("EUR"), column(choose("GetCurrencies", Map.of("waluta", "eu"), Map.of()), "waluta"));
		assertEquals(List.of("Surowce"), column(choose("GetMaterialGroup", Map.of("grupa_materialowa", "row"), Map.of()), "grupa_materialowa"));
		// an exact name keeps the whole list
		assertEquals(List.of("Cash"), column(choose("GetPaymentMethods", Map.of("metoda_platnosci", "ca"), Map.of()), "metoda_platnosci"));
		assertEquals(2, choose("GetPaymentMethods", Map.of("metoda_platnosci", "cash"), Map.of()).size());
		// the responsible user's full name; an unknown login leaves it empty
		assertEquals(List.of(Map.of("obszar", "IT", "osoba_odpowiedzialna", "Anna Nowak", "osoba_odpowiedzialna_login", RUN + "anna")),
				choose("GetShoppingAreas", Map.of("obszar", "it"), Map.of()));
		assertEquals(List.of(""), column(choose("GetShoppingAreas", Map.of("obszar", "log"), Map.of()), "osoba_odpowiedzialna"));
	}

	@Test
	void contractorNumbersOfTheTypeWithTheCitySplitFromItsPostCode() {
		List<Map<String, String>> rows = choose("GetProviderNr", Map.of(QUERY, "K-1", "typ_kontrahenta", "dostawca"), Map.of());
		assertEquals(List.of("K-100"), column(rows, "nr_kontrahenta_movex"));
		assertEquals("Warszawa", rows.get(0).get("miejscowosc_from_text"));
		assertEquals("00-950", rows.get(0).get("kod_pocztowy_from_text"));
		assertEquals("", choose("GetProviderNr", Map.of(QUERY, "K-101", "typ_kontrahenta", "odbiorca"), Map.of()).get(0).get("kod_pocztowy_from_text"));
	}

	@Test
	void groupUsersAreTheMembersOfTheConfiguredGroupByName() {
		List<Map<String, String>> rows = choose("GetGroupUsers", Map.of(QUERY, "an"), Map.of("group", RUN + "buyers"));
		assertEquals(List.of(RUN + "jan", RUN + "anna"), column(rows, "user_login"));
		assertEquals(List.of(), choose("GetGroupUsers", Map.of(QUERY, ""), Map.of("group", "")));
	}

	@Test
	void aRegistrationNumberToSettleMustBeAVehicleOfTheVehicleProcess() throws Exception {
		String validator = "com.valdador.client.validators.VNrRejestracyjny";
		assertFalse(validate(validator, "p1", new CustomParameter("nr", "WA 12345"), new CustomParameter("km", "12,5")).hasErrors());
		assertFalse(validate(validator, "p1", new CustomParameter("nr", "XX 1"), new CustomParameter("km", "0")).hasErrors());
		assertEquals(List.of("Samochód o nr rejestracyjnym XX 1 nie został odnaleziony w bazie.",
				"Proszę podać poprawny nr rejestracyjny w Module rozliczenia delegacji."),
				validate(validator, "p1", new CustomParameter("nr", "XX 1"), new CustomParameter("km", "3")).getGlobalErrors());
		assertThrows(NumberFormatException.class, () -> validate(validator, "p1", new CustomParameter("nr", "XX 1"), new CustomParameter("km", "")));
	}

	@Test
	void aDocumentIsRequiredWhenTheFieldHasTheExpectedNumber() throws Exception {
		String validator = "com.valdador.client.validators.ValidateDocumentByCriteria";
		CustomParameter[] equalToFive = { new CustomParameter("TRUE", ""), new CustomParameter("umowa", ""),
				new CustomParameter("kwota_netto", "5,0"), new CustomParameter("TRUE", ""), new CustomParameter("5", "") };
		assertFalse(validate(validator, "p1", equalToFive).hasErrors());
		assertEquals(List.of("Dla wartości  równej '5' w polu kwota netto należy dodać dokument do klasy umowa"),
				validate(validator, "p2", equalToFive).getGlobalErrors());
		equalToFive[2] = new CustomParameter("kwota_netto", "6");
		assertFalse(validate(validator, "p2", equalToFive).hasErrors());
	}

	private static ValidationErrors validate(String className, String processId, CustomParameter... parameters) throws Exception {
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader().forName(className)
				.getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		AdministrationTestContext.transaction(context).executeWithoutResult(status -> validator.validate(
				new CustomActivityForm(processId, "kwalifikacja", "a1", "zadanie", "dalej", "jan", Map.of()), errors, parameters));
		return errors;
	}

	private static <T> T answering(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args) : answer.apply(method.getName(), args)));
	}
}
