/*
 * Tests delegation and invoice validators that demand a comment newer than the task's activation.
 * Setup writes two activity rows, activated at 1000 and 5000, and one comment per activity stamped
 * 3000, so "a-old" has a comment after its activation and "a-new" only one before it. Most tests
 * load a validator by class name through PlusClassLoader, run it on a CustomActivityForm and read
 * the ValidationErrors. The last test asks the comments controller the same question over MockMvc.
 * All rows share one random process id, and stop deletes them by that id.
 */
package com.valdador.pwfl.util.extension.P0066.del.walidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.servlet.extension.CommentsController;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The delegation validators that want a comment made since the task was last activated, loaded by
 * class name as a form's declaration names them, and the form's own question to the comments controller; the activation time is the engine's activity row,
 * the comment the process's comment row.
 */
class CommentRequiringValidatorsTest {

	/**
	 * The random suffix keeps this run's rows apart from any others and gives stop a single key to
	 * delete by.
	 */
	private static final String PROCESS = "h13-del-" + UUID.randomUUID();
	private static GenericXmlApplicationContext context;
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		try (var in = CommentRequiringValidatorsTest.class.getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
			settings.load(in);
		}
		Shark.configure(settings);
		context = new GenericXmlApplicationContext("classpath:database-context.xml");
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// Activation times 1000 and 5000 bracket the comments' timestamp of 3000: a-old's comment
		// is newer than its activation, a-new's is older.
		activity("a-old", 1000L);
		activity("a-new", 5000L);
		// Activity ids are the process id with the suffix appended, the same form activity() and
		// validate() build.
		jdbc.update("insert into pm_activitycomments (processid, activityid, userid, activity_comment, timestamp) values (?, ?, 'jan', ?, ?)",
				PROCESS, PROCESS + "a-new", "powód", 3000L);
		jdbc.update("insert into pm_activitycomments (processid, activityid, userid, activity_comment, timestamp) values (?, ?, 'jan', ?, ?)",
				PROCESS, PROCESS + "a-old", "powód", 3000L);
	}

	@AfterAll
	static void stop() {
		jdbc.update("delete from pm_activitycomments where processid = ?", PROCESS);
		jdbc.update("delete from activities where processid = ?", PROCESS);
		context.close();
	}

	@Test
	void rejectingCostsNeedsACommentSinceTheTaskWasActivated() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.P0066.del.walidator.sprawdzAkceptacje";
		// A rejection on a-old passes because its comment at 3000 follows the activation at 1000.
		assertFalse(validate(validator, "a-old", "akceptacja_kosztow", "zatwierdz", Map.of("akceptacja", "NIE")).hasErrors());
		// On a-new the only comment predates the activation at 5000, so the rejection "Nie" yields
		// exactly this global error.
		assertEquals(List.of("Proszę podać powód odrzucenia rozliczenia."),
				validate(validator, "a-new", "akceptacja_kosztow", "zatwierdz", Map.of("akceptacja", "Nie")).getGlobalErrors());
		// An acceptance needs no comment, even on a-new.
		assertFalse(validate(validator, "a-new", "akceptacja_kosztow", "zatwierdz", Map.of("akceptacja", "Tak")).hasErrors());
	}

	@Test
	void interpretationNeedsTheInterpreterFirstThenTheQuestion() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.P0066.del.walidator.sprawdzInterpretatora";
		// With the interpreter field empty, the field error is reported and no global error comes
		// with it.
		ValidationErrors errors = validate(validator, "a-new", "potwierdzenie_rozliczen", "przekaz_do_interpretacj",
				Map.of("osoba_interpretujaca_ro", ""));
		assertEquals("osoba_interpretujaca_ro", errors.getFieldErrors().get(0).getFieldId());
		assertEquals(List.of(), errors.getGlobalErrors());
		// The activity id "a-unknown" has no activities row, and the interpretation step still
		// returns the comment error.
		assertEquals(List.of("Proszę podać odpowiedź w postaci komentarza do zadania."),
				validate(validator, "a-unknown", "interpretacja_rozliczen", "zatwierdz", Map.of()).getGlobalErrors());
	}

	@Test
	void invoiceAndLeaveStepsThatSendBackCancelOrConsultWantAComment() throws Exception {
		String invoices = "com.valdador.pwfl.util.extension.faktury.validators.";
		// Consultant, login and account fields are filled so the a-old run shows no errors and
		// only the comment check separates the two runs.
		Map<String, String> form = Map.of("konsultant", "Jan", "konsultant_login", "jan", "osoba_merytoryczna_login", "jan", "typ_konta", "osobiste");
		for (String validator : List.of(invoices + "InvoiceAcceptanceValidator_Consult", invoices + "InvoiceAcceptanceValidator_SendBack",
				invoices + "InvoiceConsultValidator_Respond", invoices + "InvoiceDescriptionValidator_Consult",
				invoices + "InvoiceDescriptionValidator_SendToCorrect", invoices + "RegisterInvoiceValidator_Cancel",
				invoices + "RegisterInvoiceValidator_Consult", invoices + "VerifyInvoiceValidator_Consult", invoices + "VerifyInvoiceValidator_SendBack",
				"com.valdador.pwfl.util.extension.urlop.validators.ApplicationAcceptanceValidator_SendBack")) {
			// Each validator must pass on a-old and give exactly one global error mentioning
			// "komentarz" on a-new; the class name labels any failure.
			assertFalse(validate(validator, "a-old", "zadanie", "dalej", form).hasErrors(), validator);
			List<String> errors = validate(validator, "a-new", "zadanie", "dalej", form).getGlobalErrors();
			assertTrue(errors.size() == 1 && errors.get(0).contains("komentarz"), validator + ": " + errors);
		}
		// Empty consultant fields give a field error on "konsultant" even on a-old, where the
		// comment requirement is met.
		assertEquals("konsultant", validate(invoices + "RegisterInvoiceValidator_Consult", "a-old", "zadanie", "dalej",
				Map.of("konsultant", "", "konsultant_login", "")).getFieldErrors().get(0).getFieldId());
	}

	@Test
	void theFormAsksWhetherTheCommentIsNewerThanTheActivation() throws Exception {
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new CommentsController()).build();
		// Each pair holds an activity suffix and the expected message: "TRUE" for a-old, whose
		// comment is newer than its activation, and "FALSE" for a-new.
		for (String[] answer : new String[][] { { "a-old", "TRUE" }, { "a-new", "FALSE" } }) {
			String body = mvc.perform(get("/custom/comments/CheckChangesInComments").param("processId", PROCESS)
					.param("activityId", PROCESS + answer[0]).param("user", "jan").accept("application/json"))
					.andReturn().getResponse().getContentAsString();
			assertEquals(answer[1], new ObjectMapper().readTree(body).get("message").asText());
		}
	}

	private static void activity(String id, long activated) {
		// The object id comes from a UUID's high bits modulo 1,000,000,000, and abs makes it
		// non-negative, for example -1234567890123 becomes -567890123 and then 567890123.
		jdbc.update("insert into activities (id, objectid, version, processid, activitydefinitionid, activated) values (?, ?, 0, ?, 'zadanie', ?)",
				PROCESS + id, Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L), PROCESS, activated);
	}

	private static ValidationErrors validate(String className, String activityId, String activityDefId, String action,
			Map<String, String> values) throws Exception {
		// The class is resolved by name through PlusClassLoader and built with its no-argument
		// constructor; a class that is not a CustomValdadorFormValidator fails the cast.
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader().forName(className)
				.getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		// The form carries user "jan", the same user id the comment rows were written with.
		validator.validate(new CustomActivityForm(PROCESS, "delegacja", PROCESS + activityId, activityDefId, action, "jan", values), errors);
		return errors;
	}
}
