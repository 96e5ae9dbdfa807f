/*
 * Tests the invoice and leave servlets, engine tools and form validators without the engine,
 * against a local database bound at the program's JNDI name and a small Spring context whose
 * services are proxies over shared maps. Structure answers process and activity contexts from
 * contexts, records activity calls in askedActivities and serves a fixed two-level position chain;
 * bind must set dataSource before it creates that context. Servlets are driven with mock requests
 * through answer, calculate and checkHolidayDates, and values cuts each AJAX answer down to the
 * texts of its value elements in order. tool seeds a context under a fresh process id, runs a tool
 * on it and returns what the tool wrote back. Rows are tagged with HR_IP or HR_NUMBER and removed
 * again in clean.
 */
package com.talrarex.util.extension.P0056;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.extension.Delegacje.OdczytKonfiguracji;
import com.talrarex.servlet.extension.P0056.faktury.P0056CalculateAmountInPln;
import com.talrarex.servlet.extension.P0056.faktury.P0056CalculateDueDateAndAmountInPln;
import com.talrarex.servlet.extension.P0056.faktury.P0056CalculateDueDate;
import com.talrarex.servlet.extension.P0056.faktury.P0056CheckBarcodeDuplicate;
import com.talrarex.servlet.extension.P0056.faktury.P0056CheckDocument;
import com.talrarex.servlet.extension.P0056.faktury.P0056CheckDuplicate;
import com.talrarex.servlet.extension.P0056.faktury.P0056CheckDuplicateInScala;
import com.talrarex.servlet.extension.P0056.faktury.P0056GetAccountsDimensions;
import com.talrarex.servlet.extension.P0056.faktury.P0056GetAccountsMappingsForMedia;
import com.talrarex.servlet.extension.P0056.faktury.P0056GetSpecialVatCodes;
import com.talrarex.servlet.extension.P0056.faktury.P0056GetDataFromAlloy;
import com.talrarex.servlet.extension.P0056.faktury.P0056GetDelegatedPerson;
import com.talrarex.servlet.extension.P0056.faktury.P0056SetBinderNumber;
import com.talrarex.servlet.extension.P0056.urlop.P0056CheckChildBirthDate;
import com.talrarex.servlet.extension.P0056.urlop.P0056CheckContractDate;
import com.talrarex.servlet.extension.P0056.urlop.P0056CheckEmailAddress;
import com.talrarex.servlet.extension.P0056.urlop.P0056CheckIfAdditionalHolidayIsOk;
import com.talrarex.servlet.extension.P0056.urlop.P0056CopyDate;
import com.talrarex.servlet.extension.P0056.urlop.P0056GetUserByPesel;
import com.talrarex.servlet.extension.P0056.urlop.P0056CheckHolidayDates;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.ValidatorTools;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.core.io.FileSystemResourceLoader;

import standin.nbp.NbpRatesStandIn;
import standin.outside.ProcedureCallDataSource;

/**
 * 004_com's invoice and leave jobs as the program reaches them: the servlets of web.xml on the
 * program's JNDI data source, the form validators loaded by the class name that a form declares.
 * The leave index table pm_idx_wniosek_urlopowy is made by the program's package update; the test
 * makes the columns that the servlet reads. The bank's rate table lies in the folder of the
 * rate tables' stand-in; the accounting and asset systems' data sources are the H2 stand-ins of
 * jetty-env.xml, in memory, with their schema's tables and procedures. The structure that the delegation
 * tool reads is the test's.
 */
@SuppressWarnings("deprecation")
class P0056JobsTest {

	/**
	 * Random token used as HR key, process id and document id in the seeded rows, so clean deletes
	 * only this class's rows.
	 */
	private static final String HR_IP = "t24-" + UUID.randomUUID();
	/** An employee of the HR system's stand-in, and his PESEL. */
	private static final int HR_NUMBER = 1 + (int) (System.nanoTime() % 9_000_000);
	/**
	 * "8" followed by the number padded to ten digits gives an eleven-character PESEL, e.g. number
	 * 42 gives "80000000042".
	 */
	private static final String HR_PESEL = String.format("8%010d", HR_NUMBER);
	private static JdbcTemplate hr;
	private static JdbcTemplate jdbc;
	private static JdbcTemplate iScala;
	private static JdbcTemplate alloy;
	private static DriverManagerDataSource dataSource;
	/**
	 * Process contexts keyed by process id; the proxied process, activity and document services
	 * read and write these maps, so tests seed them directly.
	 */
	private static final Map<String, Map<String, Object>> contexts = new HashMap<>();
	/**
	 * Each activity-service call appends its method name and second argument, letting a test check
	 * which activity was asked about.
	 */
	private static final List<String> askedActivities = new java.util.ArrayList<>();
	private static NbpRatesStandIn nbp;
	private static AnnotationConfigApplicationContext context;

	@SuppressWarnings("unchecked")
	@Import(SpringContext.class)
	static class Structure {
		@Bean
		javax.sql.DataSource dataSource() {
			// Answers the static field, so bind must assign it before creating the context.
			return dataSource;
		}

		@Bean
		ProcessService processService() {
			// getProcessContext reads the map; any other method is taken as a write and stores a
			// copy of its second argument under the first, so later reads see what a tool set.
			return answering(ProcessService.class, (name, args) -> name.equals("getProcessContext") ? contexts.get(args[0])
					: contexts.put((String) args[0], new HashMap<>((Map<String, Object>) args[1])));
		}

		@Bean
		ActivityService activityService() {
			return answering(ActivityService.class, (name, args) -> {
				askedActivities.add(name + " " + args[1]);
				// getActivity answers null; every other call answers the context of the process
				// named by its first argument.
				return name.equals("getActivity") ? null : contexts.get(args[0]);
			});
		}

		@Bean(name = "transactionAwareDocumentFinder")
		com.valdador.pwfl.archive.DocumentFinder documentFinder() {
			// Answers one found document when the process context has a skan key, else none; this
			// is what makes an invoice count as scanned.
			return answering(com.valdador.pwfl.archive.DocumentFinder.class, (name, args) -> contexts.get(args[0]).containsKey("skan") ? List.of(new Object()) : List.of());
		}

		@Bean
		com.valdador.pwfl.administration.user.UserFinder userFinder() {
			// Property searches find no user; every other call answers null.
			return answering(com.valdador.pwfl.administration.user.UserFinder.class, (name, args) -> name.equals("findByProperty") ? List.of() : null);
		}

		@Bean
		DocumentClassService documentClassService() {
			return answering(DocumentClassService.class, (name, args) -> {
				DocumentClass documentClass = new DocumentClass();
				// Every lookup answers a class with id 7, whatever is asked.
				documentClass.setId(7L);
				return documentClass;
			});
		}

		@Bean
		DocumentDataService documentDataService() {
			// Only document id 42 has data, so in a DocIds list only 42 counts as a document of
			// the class.
			return answering(DocumentDataService.class, (name, args) -> args[1].equals(42L) ? new com.talrarex.util.DocumentData() : null);
		}

		@Bean
		UserService userService() {
			return answering(UserService.class, (name, args) -> {
				User user = new User();
				// The HR number is "0000" followed by the argument, e.g. login anna gives
				// "0000anna", as the leave tool test expects.
				user.setNumber("0000" + args[0]);
				return user;
			});
		}

		@Bean
		PositionFinder positionFinder() {
			// The requester's position is Kierownik held by anna, whose higher position is Prezes
			// held by prezes; every call answers this one chain.
			return answering(PositionFinder.class, (name, args) -> List.of(position("Kierownik", "anna", position("Prezes", "prezes", null))));
		}

		@Bean
		StructureService structureService() {
			// Whatever is asked, the structure service answers the Prezes position.
			return answering(StructureService.class, (name, args) -> position("Prezes", "prezes", null));
		}
	}

	@BeforeAll
	static void bind() throws Exception {
		// Local PostgreSQL test database, also handed out by the Structure bean as the context's
		// DataSource.
		dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		// Bound before the context and the servlets run, because they look the data source up by
		// this name.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/PlusWorkflowResource", dataSource);
		context = new AnnotationConfigApplicationContext(Structure.class);
		// outside binds onto the builder activated just above.
		iScala = new JdbcTemplate(outside("iScalaResource", "iscala", "MSSQLServer"));
		alloy = new JdbcTemplate(outside("AlloyResource", "alloy", "MSSQLServer"));
		jdbc = new JdbcTemplate(dataSource);
		// A rate table file in the folder the rate server reads: EUR per 1 unit at 4,2500 and HUF
		// per 100 units at 1,0900.
		Path tables = Files.createTempDirectory("nbp");
		Files.writeString(tables.resolve("a001z260105.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tabela_kursow typ=\"A\">\n"
				+ "<pozycja>\n<nazwa_waluty>euro</nazwa_waluty>\n<przelicznik>1</przelicznik>\n<kod_waluty>EUR</kod_waluty>\n<kurs_sredni>4,2500</kurs_sredni>\n</pozycja>\n"
				+ "<pozycja>\n<nazwa_waluty>forint</nazwa_waluty>\n<przelicznik>100</przelicznik>\n<kod_waluty>HUF</kod_waluty>\n<kurs_sredni>1,0900</kurs_sredni>\n</pozycja>\n"
				+ "</tabela_kursow>\n", StandardCharsets.UTF_8);
		int port;
		// Opens a socket on port 0 only to learn a free port, and closes it so the rate server can
		// take that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		nbp = new NbpRatesStandIn(port, tables.toString());
		nbp.start();
		// The rate lookup takes its base address from this system property.
		System.setProperty("nbp.url", "http://localhost:" + port);
		jdbc.execute("create table if not exists pm_idx_wniosek_urlopowy (processid varchar(100), wnioskujacy_hr_ip varchar(100),"
				+ " status_wniosku varchar(100), data_nieobecnosci_od date, data_nieobecnosci_do date)");
		// Open application p-1 of HR_IP; the holiday check treats days overlapping it as a
		// conflict unless the asking process is p-1 itself.
		jdbc.update("insert into pm_idx_wniosek_urlopowy values ('p-1', ?, '2 - Oczekiwanie na akceptację', '2026-07-06', '2026-07-10')", HR_IP);
		jdbc.execute("create table if not exists pm_idx_proces_obiegu_faktur (processid varchar(100), id_dokumentu varchar(100), status_faktury varchar(100),"
				+ " data_wystawienia_faktury varchar(10), nr_faktury varchar(100), nr_dostawcy varchar(100), rodzaj_dokumentu varchar(100))");
		// Invoice row whose process id and document id are both HR_IP, the target of the duplicate
		// checks.
		jdbc.update("insert into pm_idx_proces_obiegu_faktur values (?, ?, 'Opis faktury', '2026-01-08', 'FV/1', '1001', 'Faktura')", HR_IP, HR_IP);
		jdbc.execute("create table if not exists tab_kody_vat (kol_kod_vat varchar(100))");
		jdbc.execute("create table if not exists tab_konta_mapowania (kol_konto varchar(100), kol_typ_mediow varchar(100), kol_jednostka varchar(100))");
		jdbc.execute("create table if not exists tab_limity_akceptacji (kol_stanowisko varchar(100), kol_limit double precision)");
		jdbc.update("insert into tab_limity_akceptacji values ('Prezes', 24024.5)");
		jdbc.update("insert into tab_kody_vat values (?)", HR_IP);
		jdbc.update("insert into tab_konta_mapowania values (?, 'gaz', null)", HR_IP);
		jdbc.update("insert into pm_delegatedactivities (activityid, userid, delegateduser) values (?, 'anna', 'jan')", HR_IP);
		// p-2 has a withdrawn status, so days overlapping it do not conflict.
		jdbc.update("insert into pm_idx_wniosek_urlopowy values ('p-2', ?, '96 - Wniosek wycofany w systemie kadrowym', '2026-08-03', '2026-08-07')", HR_IP);
		jdbc.execute("create table if not exists tab_konfiguracje (kol_nazwa varchar(200), kol_wartosc varchar(1000))");
		// Replaced, not added, so only this test's list of open leave years applies.
		jdbc.update("delete from tab_konfiguracje where kol_nazwa = 'Aktualny rok urlopów'");
		jdbc.update("insert into tab_konfiguracje values ('Aktualny rok urlopów', '2025,2026')");
		// Loads the JDBC-ODBC bridge driver so DriverManager can open the odbc URL of the HR
		// system.
		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		hr = new JdbcTemplate(new DriverManagerDataSource("jdbc:odbc:kali12.30"));
		// Employee row with name, PESEL, contract dates and unit, read back by the PESEL, contract
		// and substitute lookups.
		hr.update("insert into EMPLOYEE values (?, 'Kowalski', 'Jan', ?, '2020-01-01', '2026-12-31', 'H24 Dział kadr', 1.0, 1)", HR_NUMBER, HR_PESEL);
		// Leave balance with a basic limit of 26 days and 2 supplementary days with their date,
		// read by the additional-leave and acceptance checks.
		hr.update("insert into LEAVE_BALANCE (IP, LEAVE_YEAR, URLZ, LIMB, DOD, DATAD, DATDD) values (?, '2026', 0, 26, 2, '2026-09-01', '2026-08-01')", HR_NUMBER);
	}

	@AfterAll
	static void clean() {
		jdbc.update("delete from pm_idx_wniosek_urlopowy where wnioskujacy_hr_ip = ?", HR_IP);
		jdbc.update("delete from pm_idx_proces_obiegu_faktur where processid = ?", HR_IP);
		jdbc.update("delete from pm_delegatedactivities where activityid = ?", HR_IP);
		jdbc.update("delete from tab_limity_akceptacji where kol_limit = 24024.5");
		jdbc.update("delete from activities where processid = ?", HR_IP);
		jdbc.update("delete from tab_kody_vat where kol_kod_vat = ?", HR_IP);
		jdbc.update("delete from tab_konta_mapowania where kol_konto = ?", HR_IP);
		jdbc.update("delete from tab_konfiguracje where kol_nazwa = 'Aktualny rok urlopów'");
		hr.update("delete from EMPLOYEE where IP = ?", HR_NUMBER);
		hr.update("delete from LEAVE_BALANCE where IP = ?", HR_NUMBER);
		nbp.stop();
		context.close();
	}

	@Test
	void delegationGetsTheRequestersSuperiorAndUnitFromTheStructure() throws Exception {
		// Output parameters: the tool writes the_value into these objects, which are read after
		// the reflective call.
		AppParameter unit = new AppParameter("jednostka_organizacyjna", "");
		AppParameter superiorLogin = new AppParameter("przelozony_login", "");
		AppParameter superior = new AppParameter("przelozony", "");
		// Loaded by name and invoked statically with seven AppParameter arguments in the order the
		// tool declares.
		Class.forName("com.talrarex.util.extension.P0056.del.uzupelnijPrzelozonego")
				.getMethod("execute", AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class,
						AppParameter.class, AppParameter.class)
				.invoke(null, new AppParameter("login_wnioskujacego", "UN/anna"), unit, superiorLogin, superior,
						new AppParameter("procesid", "p1"), new AppParameter("activityid", "a1"), new AppParameter("cpk_i_sbu", ""));
		// The unit is the Kierownik position's unit and the superior is the Prezes user, named
		// "Jan prezes" by position.
		assertEquals(List.of("dział Kierownik", "prezes", "Jan prezes"), List.of(unit.the_value, superiorLogin.the_value, superior.the_value));
	}

	@Test
	void foreignAmountIsConvertedAtTheBanksRateOfTheLastTableBeforeTheInvoiceDay() throws Exception {
		// 100 EUR at 4,25 gives 425,00, written with a decimal comma.
		assertEquals(List.of("2026-01-08", "425,00", "4,2500"), calculate("2026-01-08", "100", "EUR"));
		// The HUF rate is quoted per 100 units, so one forint is 0,0109, and "1 000" with a space
		// separator is 1000, giving 10,90.
		assertEquals(List.of("2026-01-07", "10,90", "0,0109"), calculate("2026-01-07", "1 000", "HUF"));
		// A date in dotted form yields no value elements at all.
		assertEquals(List.of(), calculate("08.01.2026", "100", "EUR"));
	}

	@Test
	void leaveMayNotOverlapTheApplicantsOpenApplications() throws Exception {
		// Overlaps the open application p-1 while asking for another process, so the dates are
		// refused.
		assertEquals("FALSE", checkHolidayDates("2026-07-09", "2026-07-14", "p-new"));
		// A range enclosing p-1 entirely conflicts as well.
		assertEquals("FALSE", checkHolidayDates("2026-07-01", "2026-07-20", "p-new"));
		// The same range asked for p-1 itself does not conflict with its own application.
		assertEquals("TRUE", checkHolidayDates("2026-07-09", "2026-07-14", "p-1"));
		// Days inside the withdrawn application p-2 are allowed.
		assertEquals("TRUE", checkHolidayDates("2026-08-04", "2026-08-05", "p-new"));
		// Days after p-1's last day do not overlap it.
		assertEquals("TRUE", checkHolidayDates("2026-07-11", "2026-07-12", "p-new"));
	}

	@Test
	void holidayCheckWithoutItsDatesAnswersNothing() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/P0056CheckHolidayDates");
		request.setParameter("hr_ip", HR_IP);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Without dates doGet writes nothing, not even an empty value element.
		new P0056CheckHolidayDates().doGet(request, response);
		assertEquals("", response.getContentAsString());
	}

	@Test
	void costTypeMustBeKnownAndTransportNeedsTheResponsiblePerson() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.faktury.validators.CostTypeValidator_Send";
		// An unknown cost type and, for cost type 9, an empty responsible person both give field
		// errors, in that order.
		ValidationErrors errors = validate(validator, Map.of("typ_kosztu", "Nieznany", "id_typu_kosztu", "9", "osoba_merytoryczna", ""));
		assertEquals(List.of("typ_kosztu", "osoba_merytoryczna"), errors.getFieldErrors().stream().map(ValidationErrors.FieldError::getFieldId).toList());
		assertFalse(validate(validator, Map.of("typ_kosztu", "Media", "id_typu_kosztu", "9", "osoba_merytoryczna", "jan")).hasErrors());
	}

	@Test
	void binderNumberAndAmountInPlnFollowTheInvoiceFields() throws Exception {
		// The binder number is built from the barcode's prefix, e.g. "F170512345" gives
		// "SEG/F17/05/" and "E1700123" gives "SEG/E/17/"; a code as short as "F17" gives an empty
		// value.
		assertEquals(List.of("SEG/F17/05/"), answer(new P0056SetBinderNumber(), "param", "F170512345", "dest", "nr_segregatora"));
		assertEquals(List.of("SEG/E/17/"), answer(new P0056SetBinderNumber(), "param", "E1700123", "dest", "nr_segregatora"));
		assertEquals(List.of(""), answer(new P0056SetBinderNumber(), "param", "F17", "dest", "nr_segregatora"));
		// 250 times 4,25 gives 1062,50; a rate that is not a number gives an empty value.
		assertEquals(List.of("1062,50"), answer(new P0056CalculateAmountInPln(), "param", "250", "param1", "4,25", "dest", "kwota_w_pln"));
		assertEquals(List.of(""), answer(new P0056CalculateAmountInPln(), "param", "250", "param1", "brak", "dest", "kwota_w_pln"));
	}

	@Test
	void invoiceButtonsAreRefusedWhereTheInvoiceDoesNotFitThem() throws Exception {
		String invoices = "com.valdador.pwfl.util.extension.faktury.validators.";
		// A manual process with cost type 10 and a named person, against a scanned one with cost
		// type 3; the three validators below accept the first and refuse the second, the
		// back-to-group one the reverse.
		Map<String, String> manualTransport = Map.of("sposob_utworzenia_procesu", "ręczny", "id_typu_kosztu", "10",
				"osoba_merytoryczna", "Anna", "osoba_merytoryczna_login", "anna");
		Map<String, String> scannedMedia = Map.of("sposob_utworzenia_procesu", "automatyczny", "id_typu_kosztu", "3",
				"osoba_merytoryczna", "Jan", "osoba_merytoryczna_login", "jan");
		for (String validator : List.of("RegisterInvoiceValidator_Scan", "InvoiceDescriptionValidator_SendToDelta", "InvoiceDescriptionValidator_Pass")) {
			assertFalse(validate(invoices + validator, manualTransport).hasErrors(), validator);
			assertTrue(validate(invoices + validator, scannedMedia).hasErrors(), validator);
		}
		assertTrue(validate(invoices + "RegisterInvoiceValidator_BackToGroup", manualTransport).hasErrors());
		assertFalse(validate(invoices + "RegisterInvoiceValidator_BackToGroup", scannedMedia).hasErrors());
	}

	@Test
	void decreeLinesMustAddUpToTheHeadersNetAmountInGrosze() {
		ValidationErrors errors = new ValidationErrors();
		// 1000.00 plus 234.555 makes 1234.555, which matches the header's 1 234,56 to the grosz;
		// the header is read with a space separator and a decimal comma.
		ValidatorTools.P0056fakturySprawdzSumyDekretacji(List.of(Map.of("kwota_czastkowa_netto", "1000.00"),
				Map.of("kwota_czastkowa_netto", "234.555")), Map.of("kwota_netto_w_pln", "1 234,56"), errors);
		assertFalse(errors.hasErrors());
		// 0.1 plus 0.2 makes 0.30, one grosz short of 0,31, which is an error; errors was still
		// empty after the first call, so hasErrors reflects this call alone.
		ValidatorTools.P0056fakturySprawdzSumyDekretacji(List.of(Map.of("kwota_czastkowa_netto", "0.1"),
				Map.of("kwota_czastkowa_netto", "0.2")), Map.of("kwota_netto_w_pln", "0,31"), errors);
		assertTrue(errors.hasErrors());
	}

	/** The delegations module's configuration is the application folder's file; a folder without it answers so. */
	@Test
	void delegationsConfigurationIsReadFromTheApplicationsFolder() throws Exception {
		// The servlet reads its file relative to the servlet context's base folder; the webapp
		// folder holds it and the resources folder does not.
		for (String folder : List.of("src/main/webapp", "src/main/resources")) {
			OdczytKonfiguracji servlet = new OdczytKonfiguracji();
			servlet.init(new MockServletConfig(new MockServletContext(folder, new FileSystemResourceLoader())));
			MockHttpServletRequest request = new MockHttpServletRequest("GET", "/OdczytKonfiguracji");
			request.setParameter("typ_del", "kraj");
			MockHttpServletResponse response = new MockHttpServletResponse();
			servlet.service(request, response);
			assertTrue(response.getContentAsString().contains(folder.endsWith("webapp") ? "\"ogolny\":{}" : "Brak pliku konfiguracyjnego"),
					response.getContentAsString());
		}
	}

	@Test
	void dueDateAddsTheIScalaPaymentTermsDaysAndIsEmptyForABadDate() throws Exception {
		// merge writes payment term 30 with 30 days without failing when the row already exists,
		// since the in-memory database lives as long as the JVM.
		iScala.update("merge into PAYMENT_TERM key (CODE) values ('30', '30 dni', 30)");
		// The due date is thirty days after the issue date; a dotted date or month 13 gives an
		// empty value.
		assertEquals(List.of("2026-02-07"), answer(new P0056CalculateDueDate(), "param", "2026-01-08", "param1", "30", "dest", "termin_platnosci"));
		assertEquals(List.of(""), answer(new P0056CalculateDueDate(), "param", "08.01.2026", "param1", "30", "dest", "termin_platnosci"));
		assertEquals(List.of(""), answer(new P0056CalculateDueDate(), "param", "2026-13-08", "param1", "30", "dest", "termin_platnosci"));
	}

	@Test
	void invoiceIsADuplicateWhereAnotherProcessHoldsItsDocumentOrItsNumbers() throws Exception {
		// FALSE when another process holds this barcode (the HR_IP row); TRUE when the asking
		// process is that same one.
		assertEquals(List.of("FALSE"), answer(new P0056CheckBarcodeDuplicate(), "id_dokumentu", HR_IP, "processId", "p-new"));
		assertEquals(List.of("TRUE"), answer(new P0056CheckBarcodeDuplicate(), "id_dokumentu", HR_IP, "processId", HR_IP));
		String[] invoice = { "nr_dostawcy", "1001", "nr_faktury", "FV/1", "data_faktury", "2026-01-08", "rodzaj_faktury", "Faktura", "processId", "p-new" };
		assertEquals(List.of("FALSE"), answer(new P0056CheckDuplicate(), invoice));
		// Index 9 is the value of processId, so the same numbers are now asked for the process
		// that holds them.
		invoice[9] = HR_IP;
		assertEquals(List.of("TRUE"), answer(new P0056CheckDuplicate(), invoice));
	}

	@Test
	void delegatedTaskAnswersTheDelegatingUserElseTheLogin() throws Exception {
		// The delegation row of activity HR_IP says anna delegated to jan, so jan answers anna; a
		// login without a delegation answers itself.
		assertEquals(List.of("anna"), answer(new P0056GetDelegatedPerson(), "login", "jan", "activityid", HR_IP));
		assertEquals(List.of("ewa"), answer(new P0056GetDelegatedPerson(), "login", "ewa", "activityid", HR_IP));
	}

	/** The HR system (its ODBC source's stand-in) answers the employee of a PESEL, the contract's end, the parental and additional leave. */
	@Test
	void leaveChecksReadTheEmployeeAndHisLeaveFromTheHrSystem() throws Exception {
		// The HR system keys employees by number, so the number is passed as text in hr_ip.
		String ip = String.valueOf(HR_NUMBER);
		assertEquals(List.of("TRUE", "FALSE"), List.of(answer(new P0056CheckChildBirthDate(), "data_urlopu", "2026-07-06", "hr_ip", ip).get(0),
				answer(new P0056CheckChildBirthDate(), "data_urlopu", "2026-08-03", "hr_ip", ip).get(0)));
		// TRUE for leave on the contract's last day, FALSE for leave after it.
		assertEquals(List.of("TRUE", "FALSE"), List.of(answer(new P0056CheckContractDate(), "data_urlopu", "2026-12-31", "hr_ip", ip).get(0),
				answer(new P0056CheckContractDate(), "data_urlopu", "2027-01-04", "hr_ip", ip).get(0)));
		// Asking 25 days answers the supplementary leave's date from the balance row, while 5 days
		// answers TRUE.
		assertEquals(List.of("2026-09-01"), answer(new P0056CheckIfAdditionalHolidayIsOk(), "urlop_dostepny", "26", "urlop_zablokowany", "0",
				"data_koncowa", "2026-07-10", "ilosc_dni", "25", "hr_ip", ip));
		assertEquals(List.of("TRUE"), answer(new P0056CheckIfAdditionalHolidayIsOk(), "urlop_dostepny", "26", "urlop_zablokowany", "0",
				"data_koncowa", "2026-07-10", "ilosc_dni", "5", "hr_ip", ip));
		// One value per name in dest; the full name comes first after an empty slot, and the HR
		// number is padded to seven digits.
		assertEquals(List.of("", "Jan Kowalski", String.format("%07d", HR_NUMBER), "", "0000001", "", "", "H24 Dział kadr"),
				answer(new P0056GetUserByPesel(), "param", HR_PESEL, "dest", "a;b;c;d;e;f;g;h"));
		// An all-zero PESEL fails: the message takes the first slot and the other seven are empty.
		assertEquals(List.of("Podano błędny PESEL", "", "", "", "", "", "", ""),
				answer(new P0056GetUserByPesel(), "param", "00000000000", "dest", "a;b;c;d;e;f;g;h"));
	}

	@Test
	void copiedLeaveDateIsOneDayUnlessTheHrSystemCountsTheRange() throws Exception {
		// With a non-numeric HR number the copied end is the start and the count is 1, both for an
		// empty end and for an end before the start.
		assertEquals(List.of("2026-07-06", "1"), answer(new P0056CopyDate(), "param", "2026-07-06", "param1", "", "param2", HR_IP, "dest", "do;dni"));
		assertEquals(List.of("2026-07-06", "1"), answer(new P0056CopyDate(), "param", "2026-07-06", "param1", "2026-07-01", "param2", HR_IP, "dest", "do;dni"));
		// HR number "0" keeps the given end and leaves the count empty.
		assertEquals(List.of("2026-07-10", ""), answer(new P0056CopyDate(), "param", "2026-07-06", "param1", "2026-07-10", "param2", "0", "dest", "do;dni"));
		// For the seeded employee the HR system counts the range and answers 6 days.
		assertEquals(List.of("2026-07-13", "6"), answer(new P0056CopyDate(), "param", "2026-07-06", "param1", "2026-07-13", "param2",
				String.valueOf(HR_NUMBER), "dest", "do;dni"));
		// An end in dotted form empties both values.
		assertEquals(List.of("", ""), answer(new P0056CopyDate(), "param", "2026-07-06", "param1", "10.07.2026", "param2", HR_IP, "dest", "do;dni"));
		// With only the count asked and an end before the start, the count is 0.
		assertEquals(List.of("0"), answer(new P0056CopyDate(), "param", "2026-07-06", "param1", "2026-07-01", "param2", HR_IP, "dest", "dni"));
	}

	/** iScala's accounts of the invoice's year with their dimensions, Alloy's assets of a range, iScala's booked invoices. */
	@Test
	void iScalaAndAlloyAnswerFromTheirProcedures() throws Exception {
		// Only accounts of the invoice's year are listed, each as its number followed by the
		// digits of its dimension string, e.g. 400 with 1010 gives "400@1@0@1@0".
		iScala.update("insert into ACCOUNT_FIN values ('2026', '400', 'Media', '1010'), ('2026', '401', 'Czynsz', '0000'), ('2025', '402', 'Stare', '1111')");
		assertEquals(List.of("400@1@0@1@0;401@0@0@0@0"), answer(new P0056GetAccountsDimensions(), "data_wystawienia_faktury", "2026-01-08"));
		alloy.update("insert into ASSET (ASSET_TAG, FIN, POL, SBU, CPK) values ('150', 'F1', 'P1', 'S1', 'C1'), ('250', 'F2', 'P2', 'S2', 'C2')");
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/P0056GetDataFromAlloy");
		// The range from 100 to 200 keeps asset 150 and leaves out 250.
		request.setParameter("numer_poczatkowy", "100");
		request.setParameter("numer_koncowy", "200");
		new P0056GetDataFromAlloy().doGet(request, response);
		// Backslashes of the JSON escaping are removed before matching.
		String assets = response.getContentAsString().replace("\\", "");
		assertTrue(assets.contains("\"numer\":\"150\"") && assets.contains("\"konto_fin\":\"F1\"") && !assets.contains("250"), assets);
		iScala.update("insert into INVOICE values ('1001', 'FV/7', '2026-01-08')");
		// The number already booked for supplier 1001 answers FALSE; the same number for supplier
		// 1002 answers TRUE.
		assertEquals(List.of("FALSE"), answer(new P0056CheckDuplicateInScala(), "nr_dostawcy", "1001", "nr_faktury", "FV/7"));
		assertEquals(List.of("TRUE"), answer(new P0056CheckDuplicateInScala(), "nr_dostawcy", "1002", "nr_faktury", "FV/7"));
	}

	@Test
	void vatCodesAndMediaAccountsComeFromTheirVirtualTables() throws Exception {
		// Both answers are semicolon-separated lists in which the seeded rows must appear.
		assertTrue(List.of(answer(new P0056GetSpecialVatCodes()).get(0).split(";")).contains(HR_IP));
		// A mapping is listed as account@media@unit, with the null unit left empty.
		assertTrue(List.of(answer(new P0056GetAccountsMappingsForMedia()).get(0).split(";")).contains(HR_IP + "@gaz@"));
	}

	@Test
	void leaveToolStoresTheHrNumbersOfTheSuperiorAndOfAChosenSubstitute() throws Exception {
		// With no substitute chosen only the superior's HR number is set.
		assertEquals("0000anna", tool("urlop.P0056GetAdditionalData", Map.of("przelozony_login", "anna", "osoba_zastepujaca_login", ""))
				.get("przelozony_hr_ip"));
		Map<String, Object> context = tool("urlop.P0056GetAdditionalData", Map.of("przelozony_login", "anna", "osoba_zastepujaca_login", "ewa"));
		assertEquals(List.of("0000anna", "0000ewa"), List.of(context.get("przelozony_hr_ip"), context.get("osoba_zastepujaca_hr_ip")));
	}

	@Test
	void invoiceToolSetsTheBranchFromTheBarcodeAndTheStatusFromTheCostType() throws Exception {
		// Cost type 99 is not a known type, so the status asks for the cost type, the person stays
		// empty, and the branch is the barcode's first three characters.
		Map<String, Object> context = tool("faktury.P0056AdditionalData", Map.of("id_dokumentu", "F170512345", "id_typu_kosztu", "99",
				"osoba_merytoryczna", "", "dzial", "h24-none"));
		assertEquals(List.of("F17", "Określenie typu kosztu", ""),
				List.of(context.get("oddzial"), context.get("status_faktury"), context.get("osoba_merytoryczna_login")));
		// An E barcode maps to branch 500, and a known cost type with a person moves the invoice
		// to its description.
		context = tool("faktury.P0056AdditionalData", Map.of("id_dokumentu", "E1700123", "id_typu_kosztu", "3", "osoba_merytoryczna", "Jan"));
		assertEquals(List.of("500", "Opis merytoryczny faktury"), List.of(context.get("oddzial"), context.get("status_faktury")));
		// Without id_dokumentu the tool throws, and reflection wraps that in
		// InvocationTargetException.
		assertThrows(java.lang.reflect.InvocationTargetException.class, () -> tool("faktury.P0056AdditionalData", Map.of("id_typu_kosztu", "3")));
	}

	@Test
	void invoiceSentToDeltaWaitsForItsData() throws Exception {
		Map<String, Object> context = tool("faktury.P0056SendDataToExternalSystem", Map.of("akcja", "delta"));
		assertEquals(List.of("delta", "Oczekiwanie na dane z systemu Delta"), List.of(context.get("akcja"), context.get("status_faktury")));
	}

	/** A document of the class among the task's documents answers TRUE, none of them FALSE; no task answers ERROR. */
	@Test
	void invoiceTaskMustHoldADocumentOfTheClass() throws Exception {
		// Of "13,,42" only 42 has data (see the documentDataService bean), so the task holds a
		// document of the class.
		contexts.put("h24-doc", Map.of("DocIds", "13,,42"));
		assertEquals(List.of("TRUE"), answer(new P0056CheckDocument(), "processId", "h24-doc", "activityId", "a1", "klasa", "faktury"));
		contexts.put("h24-doc", Map.of("DocIds", "13"));
		assertEquals(List.of("FALSE"), answer(new P0056CheckDocument(), "processId", "h24-doc", "activityId", "a1", "klasa", "faktury"));
		// h24-none has no context, which answers ERROR.
		assertEquals(List.of("ERROR"), answer(new P0056CheckDocument(), "processId", "h24-none", "activityId", "a1", "klasa", "faktury"));
	}

	@Test
	void invoicePreprocessingTellsAManualFromAScannedInvoiceAndSetsItsBinder() throws Exception {
		// The admin login is replaced by a role placeholder; without skan the process is manual,
		// and an empty currency becomes PLN.
		Map<String, Object> context = tool("faktury.P0056PreprocessData", Map.of("rejestrujacy_login", "admin", "waluta", "", "id_dokumentu", "F170512345"));
		assertEquals(List.of("<ROLEID>", "ręczny", "PLN", "SEG/F17/05/"), List.of(context.get("rejestrujacy_login"),
				context.get("sposob_utworzenia_procesu"), context.get("waluta"), context.get("nr_segregatora")));
		// The skan key makes the document finder answer a document, which marks the process as
		// automatic.
		context = tool("faktury.P0056PreprocessData", Map.of("rejestrujacy_login", "SYSTEM", "waluta", "EUR", "id_dokumentu", "E1700123", "skan", "1"));
		assertEquals(List.of("automatyczny", "EUR", "SEG/E/17/"), List.of(context.get("sposob_utworzenia_procesu"), context.get("waluta"), context.get("nr_segregatora")));
	}

	/** After the fourth acceptance the invoice goes to booking with 23% VAT worked out from its net amount; a send-back to step 0 returns it to its description. */
	@Test
	void invoiceAcceptanceStepsEndInBookingOrGoBackToTheDescription() throws Exception {
		// After step 4 with cost type 3 and no VAT code, the tool sets code 23 and works out 23%
		// of the net 100.0 as 23.0, gross 123.0, taking the booking date from the issue date.
		Map<String, Object> context = tool("faktury.P0056ChechRequiredAcceptance", Map.of("osoba_merytoryczna_login", "jan", "akcja", "akceptuj",
				"aktualny_krok_akceptacji", "4", "osoby_ktore_zaakceptowaly_fakture_loginy", "UN/jan", "id_typu_kosztu", "3", "kod_stawki_vat", "",
				"kwota_netto_w_pln", 100.0, "id_dokumentu", "F170512345", "data_wystawienia_faktury", "2026-01-08"));
		assertEquals(List.of("ksiegowanie", "Weryfikacja księgowa", "23", "23.0", "123.0", "2026-01-08"), List.of(context.get("akcja"),
				context.get("status_faktury"), context.get("kod_stawki_vat"), context.get("kwota_vat"), context.get("kwota_brutto"), context.get("data_ksiegowania")));
		// A send-back to the responsible person resets the acceptance step to 0.
		context = tool("faktury.P0056ChechRequiredAcceptance", Map.of("osoba_merytoryczna_login", "jan", "akcja", "cofnij_do_osoby_merytorycznej",
				"aktualny_krok_akceptacji", "3"));
		assertEquals(List.of("opis_merytoryczny", "Opis merytoryczny faktury", "0"),
				List.of(context.get("akcja"), context.get("status_faktury"), context.get("aktualny_krok_akceptacji")));
	}

	/** The planned task finds the invoice task waiting for Delta and stops at Delta's check (H2 without its function): the task is not moved on. */
	@Test
	void invoicesWaitingForDeltaAreAskedOfDeltaAndStayWhileItCannotAnswer() throws Exception {
		// A waiting activity of process HR_IP; objectid is random so the row does not clash with
		// another run's key.
		jdbc.update("insert into activities (id, objectid, version, processid, activitydefinitionid, state) values (?, ?, 0, ?, 'oczekiwanie_na_dane_z_systemu_delta', 1000001)",
				HR_IP + "-delta", Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L), HR_IP);
		contexts.put(HR_IP, new HashMap<>(Map.of("id_dokumentu", "F170512345")));
		// An empty DB2-mode database without the check function, so asking it fails inside the
		// task.
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/DeltaResource",
				new DriverManagerDataSource("jdbc:h2:mem:delta;MODE=DB2", "sa", ""));
		Class.forName("com.talrarex.util.extension.P0056.faktury.P0056PlannedTasksForInvoices").getMethod("ProceedDocumentsPendingForDelta").invoke(null);
		// The task reached the waiting activity and read its context.
		assertTrue(askedActivities.contains("getActivityContext " + HR_IP + "-delta"), askedActivities.toString());
		// The context is unchanged because the failed check keeps the task where it was.
		assertEquals(Map.of("id_dokumentu", "F170512345"), contexts.get(HR_IP));
	}

	/** The requester's superior, a manager, has no acceptance limit: the delegation goes up to the president, who has one. */
	@Test
	void delegationGoesUpToTheFirstSuperiorWithAnAcceptanceLimit() throws Exception {
		// Eighteen parameters in the tool's order; index 1 is the superior's login, 3 the number
		// of superiors and 4 the superior's name.
		String[] names = { "login_wnioskujacego", "login_przelozonego", "koszt", "liczba_przelozonych", "przelozony", "id_delegacji",
				"zaakceptowali_koszty", "zaakceptowali_koszty_login", "zaakceptowali_wniosek", "zaakceptowali_wniosek_login", "poprzedni_etap",
				"wszyscy_zaakceptowali", "zaakceptowal_login", "limit_akceptujacych", "procesid", "activityid", "koszt_akceptacji", "status" };
		// Counts are Long values, the cost is 1000 and the acceptance limit count is 1.
		Object[] values = { "ewa", "anna", "1000", 0L, "Jan anna", "2400001", "", "", "", "", "wnioskowanie_o_delegacj", "", "", 1L, "p1", "a1", "", "" };
		AppParameter[] parameters = new AppParameter[names.length];
		for (int i = 0; i < names.length; i++) {
			parameters[i] = new AppParameter(names[i], values[i]);
		}
		Class<?>[] types = new Class<?>[names.length];
		java.util.Arrays.fill(types, AppParameter.class);
		Class.forName("com.talrarex.util.extension.P0056.del.sprawdzWymaganeAkceptacje").getMethod("execute", types).invoke(null, (Object[]) parameters);
		// The manager has no limit row and the president has 24024.5, so the delegation moves to
		// prezes with one superior counted.
		assertEquals(List.of("prezes", "Jan prezes", 1L), List.of(parameters[1].the_value, parameters[4].the_value, parameters[3].the_value));
	}

	/** The leave year open for applications is the configuration's; the HR system's contract end is not reachable here, so that check always objects. */
	@Test
	void leaveApplicationMustKeepToOneMonthOfAnOpenYearWithinItsBalanceAndApartFromOtherApplications() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.urlop.validators.ApplicationValidator_Send";
		Map<String, String> application = new HashMap<>(Map.of("przelozony_imie_i_nazwisko", "Jan Kowalski", "data_nieobecnosci_od", "2026-07-13",
				"data_nieobecnosci_do", "2026-07-15", "rok_urlopu", "2026", "rodzaj_urlopu", "Urlop wyp/godz", "ilosc_dni_roboczych", "3",
				"dane_dostepnych_urlopow", "26|0|0|0|0|0|0|2|0|0|0", "wnioskujacy_hr_ip", HR_IP));
		// With these values only the end date is refused, and there are no global errors.
		ValidationErrors errors = validate(validator, application);
		assertEquals(List.of("data_nieobecnosci_do"), fieldIds(errors));
		assertEquals(List.of(), errors.getGlobalErrors());
		// Empty superior, a span running into the next month, a year the configuration does not
		// open and 25 days: nine field errors, two on the year.
		application.putAll(Map.of("przelozony_imie_i_nazwisko", "", "data_nieobecnosci_od", "2026-07-09", "data_nieobecnosci_do", "2026-08-03",
				"rok_urlopu", "2027", "ilosc_dni_roboczych", "25"));
		errors = validate(validator, application);
		assertEquals(List.of("przelozony_imie_i_nazwisko", "data_nieobecnosci_od", "data_nieobecnosci_do", "rok_urlopu", "rok_urlopu",
				"ilosc_dni_roboczych", "data_nieobecnosci_do", "data_nieobecnosci_od", "data_nieobecnosci_do"), fieldIds(errors));
		// The fifth error names the year that is not open.
		assertEquals("Nie można obecnie składać wniosków na rok 2027.", errors.getFieldErrors().get(4).getMessage());
	}

	/** An acceptance past the basic leave, before the HR system's date of the supplementary leave, asks for a confirmation. */
	@Test
	void leaveRefusalWantsAReasonAndAcceptanceTheHrBalance() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.urlop.validators.ApplicationAcceptanceValidator_Send";
		Map<String, String> application = new HashMap<>(Map.of("rodzaj_urlopu", "Urlop wyp/godz", "ilosc_dni_roboczych", "3",
				"dane_dostepnych_urlopow", "26|0|0|0|0|0|0|0|0|0|0", "data_nieobecnosci_do", "2026-07-15", "wnioskujacy_hr_ip", String.valueOf(HR_NUMBER)));
		application.put("decyzja", "Nie akceptuję");
		// A refusal needs its reason given in the task's comment.
		assertEquals(List.of("Proszę o podanie uzasadnienia w komentarzu do zadania."), validate(validator, application).getGlobalErrors());
		application.put("decyzja", "Akceptuję");
		ValidationErrors errors = validate(validator, application);
		assertEquals(List.of(List.of(), List.of()), List.of(errors.getGlobalErrors(), errors.getConfirmations()));
		application.put("ilosc_dni_roboczych", "25");
		// 25 days goes past the basic leave, and the confirmation names the supplementary-leave
		// date from the balance row in parentheses.
		assertTrue(validate(validator, application).getConfirmations().get(0).contains("(2026-09-01)"));
	}

	@Test
	void invoiceRegistrationRefusesAHeldDocumentOrInvoiceAnIssueAfterReceiptAndMissingPersonOrAccount() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.faktury.validators.RegisterInvoiceValidator_Register";
		// A fresh random document id and a new invoice number, so every check passes.
		Map<String, String> invoice = new HashMap<>(Map.of("id_dokumentu", "h24-" + UUID.randomUUID(), "nr_dostawcy", "1001", "nr_faktury", "FV/2",
				"data_wystawienia_faktury", "2026-01-08", "rodzaj_dokumentu", "Faktura", "id_typu_kosztu", "3", "osoba_merytoryczna", "Jan",
				"data_wplywu_faktury", "2026-01-09", "warunek_platnosci", "30", "nr_rachunku_bankowego", "12 3456"));
		assertFalse(validate(validator, invoice).hasErrors());
		// HR_IP and FV/1 collide with the seeded index row; the person and bank account are empty,
		// and receipt comes before issue.
		invoice.putAll(Map.of("id_dokumentu", HR_IP, "nr_faktury", "FV/1", "osoba_merytoryczna", "", "data_wplywu_faktury", "2026-01-07",
				"nr_rachunku_bankowego", ""));
		ValidationErrors errors = validate(validator, invoice);
		assertEquals(List.of("osoba_merytoryczna", "data_wystawienia_faktury", "data_wplywu_faktury", "nr_rachunku_bankowego"), fieldIds(errors));
		assertEquals(List.of("Faktura o podanym ID dokumentu istnieje już w systemie. Należy użyć nowego kodu kreskowego.",
				"Faktura o o podanym numerze, dacie i dostawcy jest już wprowadzona w systemie. Proces nie może być kontynuowany."), errors.getGlobalErrors());
	}

	/** The invoice's iScala number is booked in iScala already (its stand-in's INVOICE rows): the booking objects. */
	@Test
	void bookingInIScalaChecksTheNumberTheDecreeAndVatTablesAndTheDates() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.faktury.validators.VerifyInvoiceValidator_BookInIScala";
		Map<String, String> invoice = new HashMap<>(Map.of("nr_faktury_iscala", "FV/2/IS", "nr_dostawcy", "1001", "nr_faktury", "FV/2",
				"data_wystawienia_faktury", "2026-01-08", "rodzaj_dokumentu", "Faktura", "data_wplywu_faktury", "2026-01-09",
				"kwota_netto_w_pln", "123,00", "kwota_czastkowa_netto", "100;23", "konto_fin", "400;401", "opis_linii", "czynsz;media"));
		invoice.putAll(Map.of("cpk", "C1;C1", "sbu", "S1;S1", "procent", "80;20", "konto_pln", "P1;P1", "kupnkup", "KUP;KUP", "nr_alloy", ";"));
		invoice.putAll(Map.of("kwota_netto", "123", "kod_stawki_vat", "23", "procent_vat", "23", "kwota_vat", "28.29", "kwota_brutto", "151.29",
				"data_odliczenia_vat", ""));
		// The VAT table's net 123 equals the decree lines' 100 and 23, so nothing is refused.
		ValidationErrors errors = validate(validator, invoice);
		assertEquals(List.of(), fieldIds(errors));
		assertEquals(List.of(), errors.getGlobalErrors());
		// A 26-character number inserted as already booked for supplier 1001 in the accounting
		// database.
		iScala.update("insert into INVOICE values ('1001', ?, '2026-01-08')", "X".repeat(26));
		String iScala = "Faktura o podanym numerze i dostawcy jest już wprowadzona w systemie iScala. Zmień wartość pola <Nr faktury iScala>.";
		invoice.putAll(Map.of("nr_faktury_iscala", "X".repeat(26), "kwota_netto", "100;20", "data_wplywu_faktury", "2026-01-07", "opis_linii", ";media"));
		errors = validate(validator, invoice);
		assertEquals(List.of("nr_faktury_iscala", "opis_linii", "kod_stawki_vat", "procent_vat", "kwota_vat", "kwota_brutto", "data_wystawienia_faktury",
				"data_wplywu_faktury"), fieldIds(errors));
		// The third field error points at row 2 of its table.
		assertEquals(2, errors.getFieldErrors().get(2).getRow());
		assertEquals(List.of("Suma kwot netto w tabeli VAT faktury musi być zgodna z sumą kwot netto w tabeli dekretacji.", iScala), errors.getGlobalErrors());
	}

	/**
	 * Over 200 000 zł the attachment is checked only where the acting login is the one that the validator names; none of the task's
	 * documents is of the attachments' class, so the attachment is asked for.
	 */
	@Test
	void invoiceOverTwoHundredThousandHasItsAttachmentCheckedOnlyForTheNamedLogin() throws Exception {
		String validator = "com.valdador.pwfl.util.extension.faktury.validators.InvoiceAcceptanceValidator_Accept";
		// Document 13 has no data, so the task holds no document of the attachments' class.
		contexts.put("p1", Map.of("DocIds", "13"));
		try {
			// 200 000 is not over the limit, so even the named login gets no error.
			assertFalse(validate(validator, "intra/jnowak", Map.of("kwota_netto_w_pln", "200000")).hasErrors());
			// Over the limit, but the default login jan is not the named one, so nothing is
			// checked.
			assertFalse(validate(validator, Map.of("kwota_netto_w_pln", "250000")).hasErrors());
			// A distinct String instance, so the login is matched by content and not by identity
			// with a literal.
			assertTrue(validate(validator, new String("intra/jnowak"), Map.of("kwota_netto_w_pln", "250000")).getGlobalErrors().get(0)
					.startsWith("Przed zaakceptowaniem faktury na kwotę przekraczającą 200 000 zł należy do procesu dodać załącznik"));
		} finally {
			contexts.remove("p1");
		}
	}

	/** The substitute chooser lists those of the unit's HR employees whose name holds the typed text. */
	@Test
	@SuppressWarnings("unchecked")
	void substituteChooserListsTheUnitsEmployeesWhoseNameHoldsTheTypedText() throws Exception {
		// A unit code of six digits derived from the HR number, so only this run's employees are
		// in it.
		String unit = String.format("U%06d", HR_NUMBER % 1_000_000);
		// Numbers offset by 10 and 20 million, apart from the seeded employee's number.
		hr.update("insert into EMPLOYEE (IP, NAZWISKO, IMIE, JEDORG) values (?, 'Nowak', 'Ewa', ?), (?, 'Kowalski', 'Jan', ?)",
				HR_NUMBER + 10_000_000, unit, HR_NUMBER + 20_000_000, unit);
		try {
			// A paged call from row 0 for 20 rows; the typed text "nowak" is matched regardless of
			// case, so only Ewa Nowak is listed.
			List<Map<String, String>> found = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(
					"com.talrarex.util.extension.P0056.urlop.P0056DataChooserOsobaZastepujaca", "getDataChooserResult",
					new Object[] { 0, 20, "", "ASC", Map.of("jednostka_organizacyjna", unit, "GetDataChooserContentServlet_parameter_query", "nowak"), Map.of() },
					new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
			assertEquals(List.of("Ewa Nowak"), found.stream().map(row -> row.get("osoba_zastepujaca_imie_i_nazwisko")).toList());
		} finally {
			hr.update("delete from EMPLOYEE where JEDORG = ?", unit);
		}
	}

	/** Runs a tool of the engine's Java class tool agent on a process context, and answers the context that it wrote back. */
	private static Map<String, Object> tool(String className, Map<String, Object> context) throws Exception {
		// A fresh process id per call and a mutable copy, so the process-service proxy can replace
		// the context with what the tool writes.
		String processId = "h24-" + UUID.randomUUID();
		contexts.put(processId, new HashMap<>(context));
		// Every tool takes three parameters: process id, activity id and a null transaction.
		Class.forName("com.talrarex.util.extension.P0056." + className).getMethod("execute", AppParameter.class, AppParameter.class, AppParameter.class)
				.invoke(null, new AppParameter("s_processid", processId), new AppParameter("s_activityid", "a1"), new AppParameter("transaction", null));
		return contexts.get(processId);
	}

	/**
	 * Answers the first value of the holiday check for HR_IP's applications, asked on behalf of
	 * the given process.
	 */
	private static String checkHolidayDates(String from, String to, String processId) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/P0056CheckHolidayDates");
		request.setParameter("data_urlopu_od", from);
		request.setParameter("data_urlopu_do", to);
		request.setParameter("hr_ip", HR_IP);
		request.setParameter("processId", processId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new P0056CheckHolidayDates().doGet(request, response);
		return values(response).get(0);
	}

	/**
	 * Fixed payment term of 30 and an empty param3; the three dest names make the answer list the
	 * due date, the PLN amount and the rate, in that order.
	 */
	private static List<String> calculate(String invoiceDate, String amount, String currency) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/P0056CalculateDueDateAndAmountInPln");
		request.setParameter("param", invoiceDate);
		request.setParameter("param1", "30");
		request.setParameter("param2", amount);
		request.setParameter("param3", "");
		request.setParameter("param4", currency);
		request.setParameter("dest", "termin_platnosci;kwota_w_pln;kurs_waluty");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new P0056CalculateDueDateAndAmountInPln().doGet(request, response);
		return values(response);
	}

	/** The outside system's stand-in of jetty-env.xml, in memory, bound under its JNDI name. */
	static ProcedureCallDataSource outside(String jndiName, String schema, String mode) throws Exception {
		// An H2 database in memory named by schema, in the given compatibility mode, kept while
		// the JVM runs (DB_CLOSE_DELAY=-1) and initialised from the schema's classpath script.
		ProcedureCallDataSource outside = new ProcedureCallDataSource();
		outside.setUrl("jdbc:h2:mem:" + schema + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/" + schema + "/" + schema + ".sql'");
		// Bound on the current builder, so a builder must already be activated.
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/" + jndiName, outside);
		return outside;
	}

	private static List<String> answer(HttpServlet servlet, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/" + servlet.getClass().getSimpleName());
		// Parameters come as name and value pairs in one flat array.
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// UTF-8 is set before service so Polish text in the answer comes back intact.
		response.setCharacterEncoding("UTF-8");
		servlet.service(request, response);
		return values(response);
	}

	/** The values of the items of the servlet's AJAX answer, in order. */
	private static List<String> values(MockHttpServletResponse response) throws Exception {
		// A lazy match per value element, with the CDATA wrapper optional, so values are answered
		// in document order.
		return java.util.regex.Pattern.compile("<value>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</value>").matcher(response.getContentAsString())
				.results().map(match -> match.group(1)).toList();
	}

	/**
	 * Builds a position held by a user named Jan with the login as last name, in a unit named
	 * "dział" plus the position name; every position gets id 1.
	 */
	private static Position position(String name, String userName, Position higher) {
		User user = new User();
		user.setUserName(userName);
		user.setFirstName("Jan");
		user.setLastName(userName);
		OrganizationalUnit unit = new OrganizationalUnit();
		unit.setName("dział " + name);
		Position position = new Position();
		position.setId(1L);
		position.setName(name);
		position.setUser(user);
		position.setOrganizationalUnit(unit);
		position.setHigherPosition(higher);
		return position;
	}

	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		// Object methods such as equals, hashCode and toString go to the lambda object itself;
		// every other call is answered by method name with its raw arguments, which are null for
		// methods without parameters.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args) : answer.apply(method.getName(), args));
	}

	private static ValidationErrors validate(String className, Map<String, String> values) throws Exception {
		// Validates as user jan.
		return validate(className, "jan", values);
	}

	private static List<String> fieldIds(ValidationErrors errors) {
		return errors.getFieldErrors().stream().map(ValidationErrors.FieldError::getFieldId).toList();
	}

	private static ValidationErrors validate(String className, String user, Map<String, String> values) throws Exception {
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader().forName(className)
				.getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		// The values are copied into a HashMap so the validator gets a mutable map even when a
		// test passes Map.of.
		validator.validate(new CustomActivityForm("p1", "faktury", "a1", "opis", "wyslij", user, new HashMap<>(values)), errors);
		return errors;
	}
}
