package com.valdador.pwfl.form.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The form validators and variables setters of the holiday, contract and delegation processes, each
 * loaded by the class name that its declaration gives, on forms that the tests make. The services
 * they ask for answer from the tests: process "p1" has a comment of activity "a1" and a document of
 * class 7 ("umowa") added in activity "a1"; every user's number is "80010112345".
 */
class FormValidatorsTest {

	private static GenericApplicationContext context;

	@BeforeAll
	static void services() {
		context = new GenericApplicationContext();
		context.registerBean(SpringContext.class);
		context.registerBean(CommentService.class, () -> answering(CommentService.class, args -> {
			Comment comment = new Comment();
			comment.setActivityId("a1");
			return "p1".equals(args[0]) ? List.of(comment) : List.of();
		}));
		context.registerBean("transactionAwareDocumentFinder", DocumentFinder.class, () -> answering(DocumentFinder.class, args -> {
			WfDocument document = new WfDocument();
			document.setDocumentClassId(7L);
			return "p1".equals(args[0]) && (args.length == 2 || "a1".equals(args[1])) ? List.of(document) : List.of();
		}));
		context.registerBean(DocumentClassService.class, () -> answering(DocumentClassService.class, args -> {
			DocumentClass documentClass = new DocumentClass();
			documentClass.setId("umowa".equals(args[0]) ? 7L : 8L);
			return documentClass;
		}));
		context.registerBean(UserFinder.class, () -> answering(UserFinder.class, args -> {
			User user = new User();
			user.setNumber("80010112345");
			return user;
		}));
		context.refresh();
	}

	@AfterAll
	static void close() {
		context.close();
	}

	@Test
	void substituteIsRequired() throws Exception {
		ValidationErrors errors = validate("com.valdador.util.extension.P9001.urlopy.ValidatorSubstitute",
				form("p1", "a1", "potwierdz", Map.of("osoba_zastepujaca", "")));
		assertEquals("osoba_zastepujaca", errors.getFieldErrors().get(0).getFieldId());
		assertEquals(List.of("Sprawdź formularz"), errors.getGlobalErrors());
		assertFalse(validate("com.valdador.util.extension.P9001.urlopy.ValidatorSubstitute",
				form("p1", "a1", "potwierdz", Map.of("osoba_zastepujaca", "jan"))).hasErrors());
	}

	@Test
	void commentOfThisActivityIsRequired() throws Exception {
		String validator = "com.valdador.util.extension.P9001.validators.ValidateAddingComment";
		assertFalse(validate(validator, form("p1", "a1", "dalej", Map.of())).hasErrors());
		assertEquals(List.of("Komentarz jest wymagany"), validate(validator, form("p1", "a2", "dalej", Map.of())).getGlobalErrors());
	}

	@Test
	void documentOfClassIsRequiredInProcessOrActivity() throws Exception {
		String validator = "com.valdador.util.extension.P9001.validators.ValidateDocument";
		assertFalse(validate(validator, form("p1", "a2", "dalej", Map.of()), param("FALSE"), param("umowa")).hasErrors());
		assertTrue(validate(validator, form("p1", "a2", "dalej", Map.of()), param("TRUE"), param("umowa")).hasErrors());
		assertTrue(validate(validator, form("p1", "a1", "dalej", Map.of()), param("TRUE"), param("aneks")).hasErrors());
	}

	@Test
	void documentIsRequiredOnlyWhenFieldMeetsCondition() throws Exception {
		String validator = "com.valdador.util.extension.P9001.validators.ValidateDocumentByCriteria";
		CustomActivityForm form = form("p2", "a1", "dalej", Map.of());
		ValidationErrors errors = validate(validator, form, param("TRUE"), param("umowa"),
				new CustomParameter("typ_umowy", "najem"), param("TRUE"), param("najem"));
		assertEquals(List.of("Dla wartości  równej 'najem' w polu typ umowy należy dodać dokument do klasy umowa"), errors.getGlobalErrors());
		assertFalse(validate(validator, form, param("TRUE"), param("umowa"),
				new CustomParameter("typ_umowy", "najem"), param("FALSE"), param("najem")).hasErrors());
	}

	@Test
	void advanceNeedsDateAndConfirmationWhenForwarded() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.P0066.del.walidator.sprawdzanieZaliczki";
		Map<String, String> values = Map.of("kwota_zaliczki", "100.50", "data_pobrania_zaliczki", "", "potwierdzam_pobranie_za", "NIE");
		ValidationErrors errors = validate(validator, new CustomActivityForm("p1", "del", "a1", "rozliczenie_delegacji",
				"przekaz_do_akceptacji", "jan", values));
		assertEquals(2, errors.getFieldErrors().size());
		assertFalse(validate(validator, new CustomActivityForm("p1", "del", "a1", "rozliczenie_delegacji", "zapisz", "jan", values)).hasErrors());
		// a decimal comma is an amount, and an empty amount no advance
		assertEquals(2, validate(validator, new CustomActivityForm("p1", "del", "a1", "rozliczenie_delegacji", "przekaz_do_akceptacji", "jan",
				Map.of("kwota_zaliczki", "100,50", "data_pobrania_zaliczki", "", "potwierdzam_pobranie_za", "NIE"))).getFieldErrors().size());
		assertFalse(validate(validator, new CustomActivityForm("p1", "del", "a1", "rozliczenie_delegacji", "przekaz_do_akceptacji", "jan",
				Map.of("kwota_zaliczki", "", "data_pobrania_zaliczki", "", "potwierdzam_pobranie_za", "NIE"))).hasErrors());
	}

	@Test
	void contractNeedsItsNumbersAndDatesInOrder() throws Exception {
		String validator = "com.valdador.util.extension.P9001.umowy.Validator";
		Map<String, String> values = new HashMap<>(Map.of("rodzaj_dokumentu", "aneks", "numer_aneksu", " ", "numer_umowy_pierwotnej", "U/1",
				"sposob_zamkniecia_umowy", "z określonym terminem", "data_obowiazywania_do", "2026-01-01", "data_obowiazywania_od", "2026-02-01",
				"data_zawarcia", "2026-03-01", "data_rejestracji", "2026-02-15"));
		ValidationErrors errors = validate(validator, new CustomActivityForm("p1", "box_umowy", "a1", "rejestracja_umowy", "dalej", "jan", values));
		assertEquals(List.of("numer_aneksu", "data_zawarcia", "data_obowiazywania_od", "data_obowiazywania_do"),
				errors.getFieldErrors().stream().map(ValidationErrors.FieldError::getFieldId).toList());
		assertEquals(List.of("Sprawdź formularz"), errors.getGlobalErrors());
		values.putAll(Map.of("numer_aneksu", "A/1", "data_zawarcia", "2026-01-10", "data_obowiazywania_do", "2026-03-01", "data_obowiazywania_od", "2026-01-10"));
		assertFalse(validate(validator, new CustomActivityForm("p1", "box_umowy", "a1", "rejestracja_umowy", "dalej", "jan", values)).hasErrors());
	}

	@Test
	void notificationDateMayNotBePastOrUnreadable() throws Exception {
		String validator = "com.valdador.util.extension.P9001.umowy.ValidateNotificationDate";
		assertTrue(validate(validator, form("p1", "a1", "dalej", Map.of("data_wyslania_powiadomi", "2020-01-01"))).hasErrors());
		assertFalse(validate(validator, form("p1", "a1", "dalej", Map.of("data_wyslania_powiadomi", java.time.LocalDate.now().toString()))).hasErrors());
		assertEquals("Niepoprawny format daty", validate(validator, form("p1", "a1", "dalej", Map.of("data_wyslania_powiadomi", "jutro")))
				.getFieldErrors().get(0).getMessage());
	}

	@Test
	void leaveMayNotEndBeforeItStartsAndNeedsThePayrollsDays() throws Exception {
		String validator = "com.valdador.util.extension.P9001.urlopy.Validator";
		Map<String, String> values = new HashMap<>(Map.of("data_rozpoczecia_urlopu", "2026-05-04", "data_zakonczenia_urlopu", "2026-05-01",
				"rodzaj_urlopu", "wypoczynkowy", "osoba_wnioskujaca_login", "jan", "liczone_w_dniach_robocz", "TAK"));
		ValidationErrors errors = validate(validator, form("p1", "a1", "dalej", values));
		assertEquals("data_zakonczenia_urlopu", errors.getFieldErrors().get(0).getFieldId());
		assertEquals(List.of("Sprawdź formularz"), errors.getGlobalErrors());
		values.put("data_zakonczenia_urlopu", "2026-05-08");
		// the payroll's balances are not to be had here: their query is SQL Server's
		assertEquals(List.of("Nie powiodła się walidacja wolnych dni"), validate(validator, form("p1", "a1", "dalej", values)).getGlobalErrors());
	}

	@Test
	void delegationMayNotStartAfterItEnds() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.P0066.del.walidator.SprawdzDatyRejestracji";
		assertTrue(validate(validator, form("p1", "a1", "dalej", Map.of("data_rozpoczecia_delega", "2026-05-02", "data_zakonczenia_delega",
				"2026-05-01"))).hasErrors());
		assertFalse(validate(validator, form("p1", "a1", "dalej", Map.of("data_rozpoczecia_delega", "2026-05-01", "data_zakonczenia_delega",
				"2026-05-01"))).hasErrors());
	}

	@Test
	void delegationNeedsReasonsToRejectOrToGoOverTheCostLimit() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.P0066.del.walidator.sprawdzUzasadnienie";
		assertEquals("uzasadnienie_cofniecia", validate(validator, new CustomActivityForm("p1", "del", "a1", "akceptacja_delegacji", "cofnij",
				"jan", Map.of("uzasadnienie_cofniecia", ""))).getFieldErrors().get(0).getFieldId());
		Map<String, String> values = new HashMap<>(Map.of("uzasadnienie_kosztow", "", "szacowany_koszt_delegac", "delegacja krajowa - powyżej 1500,00 zł"));
		assertTrue(validate(validator, new CustomActivityForm("p1", "del", "a1", "wnioskowanie_o_delegacj", "przekaz_do_akceptacji", "jan", values))
				.hasErrors());
		values.put("szacowany_koszt_delegac", "delegacja krajowa - do 1500,00 zł");
		assertFalse(validate(validator, new CustomActivityForm("p1", "del", "a1", "wnioskowanie_o_delegacj", "przekaz_do_akceptacji", "jan", values))
				.hasErrors());
	}

	@Test
	void setterFillsApplicantNumberAndBinder() throws Exception {
		VariablesSetter setter = (VariablesSetter) new PlusClassLoader().forName("com.valdador.util.extension.P9001.urlopy.SetUserNo")
				.getDeclaredConstructor().newInstance();
		Map<String, Object> context = new HashMap<>(Map.of("osoba_wnioskujaca_login", "jan", "id_klienta", "K1"));
		Map<String, Object> result = setter.set(new AcceptanceActivityForm("p1", "a1", "jan", context));
		assertEquals("80010112345", result.get("osoba_wnioskujaca_pesel"));
		assertEquals("K1/80010112345/KA", result.get("numer_segregatora"));
	}

	private static ValidationErrors validate(String className, CustomActivityForm form, CustomParameter... parameters) throws Exception {
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader().forName(className)
				.getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		validator.validate(form, errors, parameters);
		return errors;
	}

	private static CustomActivityForm form(String processId, String activityId, String action, Map<String, String> values) {
		return new CustomActivityForm(processId, "proces", activityId, "zadanie", action, "jan", values);
	}

	private static CustomParameter param(String id) {
		return new CustomParameter(id, "");
	}

	private static <T> T answering(Class<T> type, java.util.function.Function<Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args) : answer.apply(args)));
	}
}
