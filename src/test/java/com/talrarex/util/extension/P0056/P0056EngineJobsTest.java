/*
 * Runs the leave and invoice jobs inside the full root application context with the workflow
 * engine, so each tool runs as a real engine tool activity and each servlet reads the context's
 * own database. start builds the context, binds its data source and three in-memory external data
 * sources under JNDI, and creates the tables the jobs read. Every test writes rows tagged with the
 * per-run RUN token, and stop deletes them before closing the context. The run helper uploads and
 * starts a one-activity process for a tool, comments reads back the messages the jobs record, and
 * setting writes configuration rows and remembers their names for cleanup. Servlets are called
 * directly with mock requests, and their answer is cut down to the text of its value element.
 */
package com.talrarex.util.extension.P0056;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.valdador.pwfl.workflow.WorkflowTestContext.fields;
import static com.valdador.pwfl.workflow.WorkflowTestContext.startProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.toolProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.upload;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.servlet.extension.P0056.faktury.P0056CheckDuplicate;
import com.talrarex.servlet.extension.P0056.urlop.P0056SetApplicationId;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.extension.P0056.faktury.P0056AdditionalData;
import com.talrarex.util.extension.P0056.faktury.P0056BookingInExternalSystem;
import com.talrarex.util.extension.P0056.faktury.P0056SendDataToExternalSystem;
import com.talrarex.util.extension.P0056.urlop.P0056PlannedTasksForHolidays;
import com.talrarex.util.extension.P0056.urlop.P0056PreprocessData;
import com.talrarex.util.extension.P0056.urlop.P0056SendEmail;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 004_com's leave and booking jobs that stand on the program's own services, in the root context with the workflow engine: the
 * application-number servlet over the database's sequences, the tools run by the engine's Java class tool agent as a tool activity
 * names them, the planned task as the scheduled-task table names its class and method, and the invoice description's validator
 * over the investment applications' index table. iScala, Alloy and Delta are the stand-ins of jetty-env.xml, in memory. The HR system's
 * account procedure is the program's database's; its ODBC source is the stand-in's.
 * The settings (templates, number range, paths) are rows of the configuration's virtual table.
 */
@SuppressWarnings("deprecation")
class P0056EngineJobsTest {

	/**
	 * Per-run token that tags every row, process id, setting and sequence this class creates, so
	 * stop can delete exactly its own data and leftovers of other runs do not collide; the
	 * remainder keeps at most eight digits after the four-character prefix.
	 */
	private static final String RUN = "h24e" + System.nanoTime() % 100000000;
	/**
	 * Owns the engine and the data source that jdbc wraps; stop closes it last, after the cleanup
	 * queries that still need that data source.
	 */
	private static XmlWebApplicationContext root;
	private static JdbcTemplate jdbc;
	/**
	 * Templates over the in-memory external databases (accounting, DB2-mode header, asset), each
	 * also bound under its JNDI name by P0056JobsTest.outside, so the jobs reach the same database
	 * the test seeds and reads.
	 */
	private static JdbcTemplate iScala;
	private static JdbcTemplate delta;
	private static JdbcTemplate alloy;
	/**
	 * Gives each non-booking run a fresh process id suffix; it only grows within the class, so two
	 * runs never share a package.
	 */
	private static int processes;
	/**
	 * Names written through setting, collected so stop can delete those configuration rows even
	 * when a test fails midway.
	 */
	private static final java.util.Set<String> SETTINGS = new java.util.HashSet<>();

	@BeforeAll
	static void start() throws Exception {
		// The context must exist first, because its DataSource bean is what the JNDI name below
		// points to and what jdbc wraps.
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		// Activates a fresh JNDI builder; outside binds onto the current builder, so this has to
		// come before the three outside calls.
		SimpleNamingContextBuilder names = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		names.bind("java:comp/env/PlusWorkflowResource", root.getBean(DataSource.class));
		iScala = new JdbcTemplate(P0056JobsTest.outside("iScalaResource", "iscala", "MSSQLServer"));
		delta = new JdbcTemplate(P0056JobsTest.outside("DeltaResource", "delta", "DB2"));
		alloy = new JdbcTemplate(P0056JobsTest.outside("AlloyResource", "alloy", "MSSQLServer"));
		jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		// Tables are created only when absent, since the database can outlive a run; stop removes
		// this run's rows by their token rather than dropping the tables.
		jdbc.execute("create table if not exists tab_konfiguracje (kol_nazwa varchar(200), kol_wartosc varchar(1000))");
		jdbc.execute("create table if not exists tab_osoby_hr (kol_osoba varchar(100), kol_jednostki varchar(200))");
		jdbc.execute("create table if not exists tab_progi_tolerancji (wartosc_progu varchar(20))");
		jdbc.execute("create table if not exists pm_idx_wnioski_inw (nr_wniosku varchar(100), data_wniosku varchar(10), status varchar(100),"
				+ " suma_pln double precision, suma_rozliczenia_faktur double precision, wnioskujacy varchar(100), rok varchar(4))");
		jdbc.execute("create table if not exists pm_idx_wniosek_urlopowy (processid varchar(100), wnioskujacy_hr_ip varchar(100),"
				+ " status_wniosku varchar(100), data_nieobecnosci_od date, data_nieobecnosci_do date)");
	}

	@AfterAll
	static void stop() {
		// Each delete keys on RUN or on the exact values the tests inserted, so rows of other runs
		// stay in place.
		SETTINGS.forEach(name -> jdbc.update("delete from tab_konfiguracje where kol_nazwa = ?", name));
		jdbc.update("delete from tab_osoby_hr where kol_osoba = ?", RUN);
		jdbc.update("delete from ldap00f where login = ?", RUN);
		// The threshold row carries no run token, so it is removed by its value.
		jdbc.update("delete from tab_progi_tolerancji where wartosc_progu = '110'");
		jdbc.update("delete from pm_idx_wnioski_inw where wnioskujacy = ?", RUN);
		jdbc.update("delete from pm_idx_wniosek_urlopowy where wnioskujacy_hr_ip = ?", RUN);
		// Comments are matched by substring because every process id built by run starts with RUN.
		jdbc.update("delete from pm_comments where processid like ?", "%" + RUN + "%");
		// Removes the number sequence that the application-number test leaves behind under this
		// run's name.
		jdbc.execute("drop sequence if exists seq_idwnurl_" + RUN);
		root.close();
	}

	@Test
	void applicationIdIsTheUnitNumberedByItsOwnSequenceAndNothingWithoutAUnit() throws Exception {
		// Turns the token into a unit name such as "h24e-12345678", a unit no earlier run has
		// numbered, so its numbering starts at one.
		String unit = RUN.substring(0, 4) + "-" + RUN.substring(4);
		// Two calls for one unit give the unit followed by a four-digit running number, first 0001
		// and then 0002; List.of evaluates its arguments left to right, which fixes the order of
		// the calls.
		assertEquals(List.of(unit + "-0001", unit + "-0002"), List.of(applicationId(unit), applicationId(unit)));
		// Without a unit the servlet answers an empty value rather than a number.
		assertEquals("", applicationId(null));
	}

	/**
	 * An account that the directory (LDAP00FREAD) does not hold: the helpdesk is told in a comment, and an application without a name goes to
	 * identification; a system account (HR number 0) is a group account.
	 */
	@Test
	void leaveApplicationOfAnUnknownAccountGoesToIdentificationWithItsUnitsHrPerson() {
		// The HR person row lists unit codes separated by commas; the requester's unit name starts
		// with one of them (H24), which is how the job picks RUN as the unit's HR person.
		jdbc.update("insert into tab_osoby_hr values (?, 'X99,H24')", RUN);
		// A HashMap so the login can be replaced for the second run; Map.of takes at most ten
		// pairs, hence the putAll below.
		Map<String, Object> variables = new HashMap<>(Map.of("wnioskujacy_login", "UN/anna", "wnioskujacy_imie_i_nazwisko", "",
				"wnioskujacy_hr_ip", "", "jednostka_organizacyjna", "H24 Dział kadr", "rok_urlopu", "2026"));
		variables.putAll(Map.of("typ_konta", "?", "akcja", "", "osoba_hr", "", "dane_dostepnych_urlopow", ""));
		String processId = run(P0056PreprocessData.class, variables);
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		// The login is unknown to the directory table, so the account type is cleared, the action
		// becomes identification, and the HR person comes from the unit.
		assertEquals(List.of("", "identyfikacja", RUN), List.of(context.get("typ_konta"), context.get("akcja"), context.get("osoba_hr")));
		assertEquals(List.of("Błąd LDAP00F – należy powiadomić helpdesk@firma.example"), comments(processId));
		// A directory row with HR number 0 marks a system account: the second run classifies it as
		// a group account and records no comment.
		jdbc.update("insert into ldap00f (login, ip) values (?, 0)", RUN);
		variables.put("wnioskujacy_login", "UN/" + RUN);
		processId = run(P0056PreprocessData.class, variables);
		assertEquals("grupowe", ServiceFactory.getProcessService().getProcessContext(processId).get("typ_konta"));
		assertEquals(List.of(), comments(processId));
	}

	/** HR's refusal goes to the requester's group address and to the superior; the superior has no address, which is commented. */
	@Test
	void leaveRefusedByHrIsMailedFromItsTemplateAndAFailedSendIsCommented() throws Exception {
		// The template holds the placeholder @id_wniosku@, which the mail body must show replaced
		// by the application number.
		Path template = Files.createTempFile("odrzucony", ".html");
		Files.writeString(template, "<p>Wniosek @id_wniosku@ odrzucony</p>", StandardCharsets.UTF_8);
		setting("Szablon - Wniosek odrzucony", template.toString());
		// A dynamic port keeps the test from clashing with any SMTP server already on the host.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// the shipped mail settings (PlusWorkflow.conf), on this test's port
		Properties settings = Shark.getInstance().getProperties();
		String port = settings.getProperty("DefaultMailMessageHandler.SMTPPortNo");
		settings.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
		try {
			// With a group account the notice goes to the given email; the superior's login names
			// no known user, so that second send fails and produces the comment checked below.
			String processId = run(P0056SendEmail.class, Map.of("wnioskujacy_login", "anna", "typ_konta", "grupowe", "wnioskujacy_email",
					RUN + "@example.com", "przelozony_login", RUN + "-nobody", "akcja", "odrzuc_wniosek", "id_wniosku", "W/24", "decyzja", ""));
			// Waits up to five seconds for one message, since only the requester's notice can be
			// delivered.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(List.of(RUN + "@example.com"), Arrays.stream(mail.getAllRecipients()).map(Object::toString).toList());
			assertEquals("Wniosek urlopowy W/24 został odrzucony przez dział HR", mail.getSubject());
			assertTrue(GreenMailUtil.getBody(mail).contains("Wniosek W/24 odrzucony"), GreenMailUtil.getBody(mail));
			assertEquals(List.of("Nie udało się wysłać powiadomienia dla użytkownika: " + RUN + "-nobody."), comments(processId));
		} finally {
			settings.setProperty("DefaultMailMessageHandler.SMTPPortNo", port);
			smtp.stop();
		}
	}

	/** Without a chosen person the invoice goes to the department group's members that hold a position (pm_userposition). */
	@Test
	void invoiceWithoutAPersonGoesToTheGroupMembersHoldingAPosition() {
		// One id is reused for the user, group, membership, unit and position rows, which ties the
		// user to the department group named RUN and to a position in it; finally removes these
		// rows whatever the outcome.
		jdbc.update("insert into usertable (objectid, userid, firstname, lastname, active) values (?, ?, 'Ewa', 'Dział', true)", 38_000_100L, RUN);
		jdbc.update("insert into grouptable (objectid, groupid) values (?, ?)", 38_000_100L, RUN);
		jdbc.update("insert into usergrouptable values (?, ?)", 38_000_100L, 38_000_100L);
		jdbc.update("insert into pm_organizationalunits (id, organizationalunitsymbol) values (?, ?)", 38_000_100L, RUN);
		jdbc.update("insert into pm_positions (id, positionsymbol, userid, organizationalunitid) values (?, ?, ?, ?)", 38_000_100L, RUN, 38_000_100L, 38_000_100L);
		try {
			// With osoba_merytoryczna empty, the tool takes the group named by dzial and answers
			// the login of its member who holds a position, here RUN.
			String processId = run(P0056AdditionalData.class, Map.of("id_dokumentu", "F170512345", "id_typu_kosztu", "3", "osoba_merytoryczna", "",
					"dzial", RUN, "oddzial", "", "status_faktury", "", "osoba_merytoryczna_login", ""));
			assertEquals(RUN, ServiceFactory.getProcessService().getProcessContext(processId).get("osoba_merytoryczna_login"));
		} finally {
			jdbc.update("delete from pm_positions where id = ?", 38_000_100L);
			jdbc.update("delete from pm_organizationalunits where id = ?", 38_000_100L);
			jdbc.update("delete from grouptable where objectid = ?", 38_000_100L);
			jdbc.update("delete from usertable where objectid = ?", 38_000_100L);
		}
	}

	/**
	 * The booking takes the year's next number within the configured range; past the range, or without iScala's supplier account, it
	 * stops with a comment, as a foreign-currency invoice without its rate does; else it writes the booking's file, named by the year and
	 * number, and waits for the booking's confirmation.
	 * An invoice of assets (cost type 5) first records the invoice on each line's Alloy asset, and stops at an asset that Alloy does not hold.
	 */
	@Test
	void bookingStopsPastItsNumberRangeOrWithoutTheSuppliersIScalaAccount() throws Exception {
		// A HashMap filled in two steps because Map.of takes at most ten pairs, and later steps
		// overwrite fields of the same invoice.
		Map<String, Object> invoice = new HashMap<>(Map.of("akcja", "ksiegowanie", "poprzedni_etap", "Weryfikacja księgowa", "id_typu_kosztu", "3",
				"data_ksiegowania", "2026-01-08", "nr_dostawcy", RUN, "nr_dokumentu_iscala", "", "rok_dokumentu_iscala", ""));
		invoice.putAll(Map.of("kwota_vat", "23.00", "kwota_brutto", "123.00", "waluta", "PLN", "status_faktury", "", "warunek_platnosci", "30"));
		// Start and end of the number range are equal, and the first run is expected to report the
		// range as exceeded; widening the end lets the next run get as far as the supplier lookup.
		setting("Zakres numerów iScala - początek", "10000");
		setting("Zakres numerów iScala - koniec", "10000");
		// The setting ends in a separator, and the booking file is then looked for directly in the
		// temporary directory.
		setting("Ścieżka plików księgowania", System.getProperty("java.io.tmpdir") + "/");
		// Each failed booking throws out of the engine run and leaves a comment; all booking runs
		// share one process name, so their comments are read back in order by index.
		assertThrows(RuntimeException.class, () -> run(P0056BookingInExternalSystem.class, invoice));
		setting("Zakres numerów iScala - koniec", "999999999");
		assertThrows(RuntimeException.class, () -> run(P0056BookingInExternalSystem.class, invoice));
		assertEquals(List.of("Zakres dopuszczalnych numerów księgowania w iScala w roku 2026 został przekroczony. Skontaktuj się z administratorem systemu.",
				"Dla dostawcy " + RUN + " nie można pobrać konta rozrachunkowego, przez co księgowanie nie jest możliwe. Skontaktuj się z administratorem systemu."),
				comments(RUN + "p_pkg"));
		// A supplier row with settlement account 2304 is what the booking lacked; that account
		// must then appear in the written file.
		iScala.update("insert into SUPPLIER (SUPPLIER_CODE, NIP, SUPPLIER_NAME, ACC_STRING) values (?, '5260001246', 'Dostawca', '2304')", RUN);
		Map<String, Object> booked = ServiceFactory.getProcessService().getProcessContext(run(P0056BookingInExternalSystem.class, invoice));
		assertEquals("Oczekiwanie na potwierdzenie księgowania", booked.get("status_faktury"));
		// The file name is the year followed by the booking number parsed as a long, so leading
		// zeros of the stored number are dropped, e.g. a stored "00010001" becomes "10001" in the
		// name.
		Path file = Path.of(System.getProperty("java.io.tmpdir"), "2026" + Long.parseLong((String) booked.get("nr_dokumentu_iscala")) + ".xml");
		// The booking file is written in UTF-16, so it must be read with that charset for the
		// account text to be found.
		String booking = Files.readString(file, StandardCharsets.UTF_16);
		assertTrue(booking.contains("<dta:Account>2304</dta:Account>"), booking);
		// Deleted so the temporary directory does not collect booking files across runs.
		Files.delete(file);
		// Cost type 5 marks an asset invoice; its line names asset RUN, which the asset database
		// does not hold yet, so the next run stops with that asset's comment.
		invoice.putAll(Map.of("id_typu_kosztu", "5", "nr_faktury", "FV/45", "data_wystawienia_faktury", "2026-01-07", "DocIds", "45,46",
				"nr_alloy", RUN, "kwota_czastkowa_netto", "100.50", "konto_fin", "0800", "kupnkup", "KUP"));
		assertThrows(RuntimeException.class, () -> run(P0056BookingInExternalSystem.class, invoice));
		assertEquals("Procedura wykonana niepoprawnie dla numeru alloy:" + RUN, comments(RUN + "p_pkg").get(2));
		// With the asset present, the booking records the invoice number, line amount and issue
		// date on it and writes a file carrying the line's finance account 0800 instead of the
		// supplier account.
		alloy.update("insert into ASSET (ASSET_TAG) values (?)", RUN);
		booked = ServiceFactory.getProcessService().getProcessContext(run(P0056BookingInExternalSystem.class, invoice));
		assertEquals("Oczekiwanie na potwierdzenie księgowania", booked.get("status_faktury"));
		Map<String, Object> asset = alloy.queryForMap("select INVOICE_NO, AMOUNT, INVOICE_DATE, LINK from ASSET where ASSET_TAG = ?", RUN);
		assertEquals(List.of("FV/45", new java.math.BigDecimal("100.50"), java.sql.Timestamp.valueOf("2026-01-07 00:00:00")),
				List.of(asset.get("INVOICE_NO"), asset.get("AMOUNT"), asset.get("INVOICE_DATE")));
		assertEquals("http://localhost:8080/ShowFile.do?fileName=NDU=", asset.get("LINK"));
		file = Path.of(System.getProperty("java.io.tmpdir"), "2026" + Long.parseLong((String) booked.get("nr_dokumentu_iscala")) + ".xml");
		assertTrue(Files.readString(file, StandardCharsets.UTF_16).contains("<dta:Account>0800</dta:Account>"));
		Files.delete(file);
		// A foreign currency without a supplied rate stops the booking; its comment is the fourth
		// under the shared booking name.
		invoice.put("waluta", "EUR");
		assertThrows(RuntimeException.class, () -> run(P0056BookingInExternalSystem.class, invoice));
		assertEquals("Brak kursu waluty EUR, przez co księgowanie nie jest możliwe. Skontaktuj się z administratorem systemu.", comments(RUN + "p_pkg").get(3));
	}

	/** The invoice's header goes to Delta, which then owes its data; Delta refuses a document's second header, which is commented. */
	@Test
	void invoiceSentToDeltaWaitsForItsDataAndASecondHeaderIsRefused() {
		// The header carries the responsible person's login; the assertion below shows it stored
		// without the domain prefix and in upper case, so UN/jan becomes JAN.
		Map<String, Object> invoice = new HashMap<>(Map.of("akcja", "wyslij_do_systemu_delta", "id_dokumentu", RUN, "nip", "5260001246",
				"nr_faktury", "FV/24/D", "nr_faktury_iscala", "FV/24", "data_wystawienia_faktury", "2026-01-08", "data_wplywu_faktury", "2026-01-09",
				"kwota_netto_w_pln", 123.0, "osoba_merytoryczna_login", "UN/jan", "status_faktury", ""));
		Map<String, Object> sent = ServiceFactory.getProcessService().getProcessContext(run(P0056SendDataToExternalSystem.class, invoice));
		assertEquals(List.of("delta", "Oczekiwanie na dane z systemu Delta"), List.of(sent.get("akcja"), sent.get("status_faktury")));
		assertEquals(Map.of("INVOICE_NO", "FV/24/D", "LOGIN", "JAN"), delta.queryForMap("select INVOICE_NO, LOGIN from INVOICE_HEADER where DOCUMENT_ID = ?", RUN));
		// A second run with the same document id is refused by the DB2-mode database; the tool
		// then sets the action to error and comments, and this run does not throw.
		String processId = run(P0056SendDataToExternalSystem.class, invoice);
		assertEquals("error", ServiceFactory.getProcessService().getProcessContext(processId).get("akcja"));
		assertEquals(List.of("Nagłówek dokumentu " + RUN + " już istnieje"), comments(processId));
	}

	/** The HR system does not hold the application that HR verified: the application stays at status 10. */
	@Test
	void applicationsVerifiedByHrStayWhileTheHrSystemCannotAnswer() {
		String status = "10 - Wniosek zweryfikowany przez dział HR";
		// A process with no tool only carries the status, so only the planned task could change
		// it.
		String processId = run(null, Map.of("id_wniosku", "W/24", "status_wniosku", status));
		jdbc.update("insert into pm_idx_wniosek_urlopowy (processid, wnioskujacy_hr_ip, status_wniosku) values (?, ?, ?)", processId, RUN, status);
		// The HR system cannot answer for this application, and the task must leave its status as
		// it was.
		P0056PlannedTasksForHolidays.ProceedApplicationsImportedToHr();
		assertEquals(status, ServiceFactory.getProcessService().getProcessContext(processId).get("status_wniosku"));
	}

	/** The invoiced amounts of an investment application may pass its sum by the tolerance threshold's percentage at most. */
	@Test
	void investmentInvoiceMayNotTakeItsApplicationPastTheTolerance() throws Exception {
		// Clears all thresholds first so the only one the validator can read is 110.
		jdbc.update("delete from tab_progi_tolerancji");
		jdbc.update("insert into tab_progi_tolerancji values ('110')");
		String number = RUN.substring(4);
		// Two applications with a sum of 1000 each, already invoiced 950 and 700.
		jdbc.update("insert into pm_idx_wnioski_inw values (?, '2026-01-02', '4 Realizacja wniosku', 1000, 950, ?, '2026'),"
				+ " (?, '2026-01-02', '4 Realizacja wniosku', 1000, 700, ?, '2026')", number + "1", RUN, number + "2", RUN);
		Map<String, String> invoice = new HashMap<>(Map.of("id_typu_kosztu", "3", "kwota_netto_w_pln", "123.00", "kwota_czastkowa_netto", "100;23",
				"konto_fin", "400;401", "cpk", "C1;C1", "sbu", "S1;S1", "procent", "80;20", "opis_linii", "czynsz;media", "konto_pln", "P1;P1"));
		invoice.putAll(Map.of("kupnkup", "KUP;KUP", "nr_alloy", ";", "data_wystawienia_faktury", "2026-01-08", "osoba_merytoryczna_login", "jan",
				"faktura_inwestycyjna", "TAK", "nr_wniosku", number + "2"));
		String validator = "com.valdador.pwfl.util.extension.faktury.validators.InvoiceDescriptionValidator_Accept";
		// 700 invoiced plus this invoice's 123 makes 823, within 110% of 1000 (1100), so there is
		// no error.
		assertFalse(validate(validator, invoice).hasErrors());
		invoice.putAll(Map.of("kwota_netto_w_pln", "300.00", "kwota_czastkowa_netto", "280;20"));
		assertEquals(List.of("Kwota wniosku została przekroczona, należy wystosować nowy wniosek inwestycyjny."), validate(validator, invoice).getGlobalErrors(),
				"the invoice's own amount takes the application past it");
		// On the first application 950 plus 300 makes 1250, above 1100, so the same error appears.
		invoice.put("nr_wniosku", number + "1");
		assertEquals(List.of("Kwota wniosku została przekroczona, należy wystosować nowy wniosek inwestycyjny."), validate(validator, invoice).getGlobalErrors());
		// an ordinary invoice has no application; booked to a 14x account, it is asked whether it is an investment
		invoice.putAll(Map.of("faktura_inwestycyjna", "NIE", "nr_wniosku", "", "konto_fin", "140;401"));
		assertEquals(List.of("Czy na pewno nie jest to faktura inwestycyjna?"), validate(validator, invoice).getGlobalErrors());
	}

	/**
	 * The invoice process's index table made by the load: the number that the first invoice's activity enters and its accept sets go to
	 * its row, so the duplicate check finds it for another invoice, and not for itself.
	 */
	@Test
	void invoiceNumberEnteredInItsActivityMakesTheSameInvoiceADuplicate() throws Exception {
		// The process is declared with exactly these fields so the package update below builds the
		// index table from them.
		upload("proces_obiegu_faktur_pkg", toolProcess("proces_obiegu_faktur", fields("id_dokumentu", "status_faktury", "data_wystawienia_faktury",
				"nr_faktury", "nr_dostawcy", "rodzaj_dokumentu"), null));
		// Dropped first so the update rebuilds the table with this package's columns, not with any
		// earlier shape.
		jdbc.execute("drop table if exists pm_idx_proces_obiegu_faktur");
		XpdlTools.updateDataBaseAfterSharkPackageUpdate("proces_obiegu_faktur_pkg");
		try {
			String first = startProcess("proces_obiegu_faktur", Map.of("status_faktury", "Opis faktury", "rodzaj_dokumentu", "Faktura"));
			String activity = jdbc.queryForObject("select id from activities where processid = ?", String.class, first);
			// Setting the activity context is what writes the number into the process's index row,
			// checked right after.
			ServiceFactory.getActivityService().setActivityContext(first, activity, Map.of("nr_faktury", RUN, "nr_dostawcy", "1001"));
			assertEquals(RUN, jdbc.queryForObject("select nr_faktury from pm_idx_proces_obiegu_faktur where processid = ?", String.class, first));
			// ignoreOwnership lets admin accept an activity not assigned to them; the acceptance
			// supplies the issue date that the duplicate check matches on.
			WfActivityManager accept = new WfActivityManager(activity, first, "admin", null, false, Map.of("data_wystawienia_faktury", "2026-01-08"));
			accept.setIgnoreOwnership(true);
			accept.acceptActivitySequentially();
			// FALSE means another process already holds this supplier, number, date and kind;
			// asking for the first process itself finds only its own row and answers TRUE.
			assertEquals(List.of("FALSE", "TRUE"), List.of(checkDuplicate("other"), checkDuplicate(first)));
		} finally {
			// Drops the table and the process type so the next load of this process starts from
			// nothing.
			jdbc.execute("drop table pm_idx_proces_obiegu_faktur");
			jdbc.update("delete from processtypestable where processtypename = 'proces_obiegu_faktur'");
		}
	}

	/**
	 * Asks the duplicate servlet about a fixed supplier, number, date and kind for the given
	 * process, and answers the text of the value element with any CDATA wrapper removed; (?s) lets
	 * .* cross line breaks.
	 */
	private static String checkDuplicate(String processId) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/P0056CheckDuplicate");
		Map.of("nr_dostawcy", "1001", "nr_faktury", RUN, "data_faktury", "2026-01-08", "rodzaj_faktury", "Faktura", "processId", processId)
				.forEach(request::setParameter);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new P0056CheckDuplicate().service(request, response);
		return response.getContentAsString().replaceAll("(?s).*<value>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</value>.*", "$1");
	}

	/**
	 * Asks the application-number servlet for a number in the given unit, answering the value
	 * element's text in the same way as checkDuplicate.
	 */
	private static String applicationId(String unit) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/P0056SetApplicationId");
		request.setParameter("jednostka", unit);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new P0056SetApplicationId().service(request, response);
		return response.getContentAsString().replaceAll("(?s).*<value>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</value>.*", "$1");
	}

	/**
	 * Starts a process of one activity, which runs the tool through the Java class tool agent (none: no implementation), its fields
	 * the variables; answers its id (the run's name and a number, or the run's name and "p" for the booking).
	 */
	private static String run(Class<?> tool, Map<String, Object> variables) {
		// All booking runs share the id RUN plus "p", so their comments gather under one name and
		// each upload replaces that package; other tools get a fresh numbered id.
		String id = RUN + (tool == P0056BookingInExternalSystem.class ? "p" : "n" + processes++);
		// Besides the variables, the tool activity is given the process id, activity id and
		// transaction as extra parameters; a null tool gives a process with no implementation.
		upload(id + "_pkg", toolProcess(id, fields(variables), tool == null ? null : tool.getName(), "processId", "activityId", "transaction"));
		return startProcess(id, variables);
	}

	/**
	 * Answers the admin's comments of every process whose id contains the given text, in order of
	 * their ids.
	 */
	private static List<String> comments(String processId) {
		return jdbc.queryForList("select comment from pm_comments where processid like ? and userid = 'admin' order by id", String.class,
				"%" + processId + "%");
	}

	/**
	 * Delete before insert keeps one row per name, so a second call replaces the value instead of
	 * adding a competing row.
	 */
	private static void setting(String name, String value) {
		jdbc.update("delete from tab_konfiguracje where kol_nazwa = ?", name);
		jdbc.update("insert into tab_konfiguracje values (?, ?)", name, value);
		SETTINGS.add(name);
	}

	/**
	 * Loads the validator by class name through the program's class loader and runs it on a form
	 * with process RUN, activity RUN plus "a1" and user jan, answering the errors it collected.
	 */
	private static ValidationErrors validate(String className, Map<String, String> values) throws Exception {
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader().forName(className)
				.getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		validator.validate(new CustomActivityForm(RUN, "faktury", RUN + "a1", "opis", "akceptuj", "jan", values), errors);
		return errors;
	}
}
