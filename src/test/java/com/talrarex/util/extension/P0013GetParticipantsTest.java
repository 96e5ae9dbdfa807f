/*
 * Starts the application context once and uploads one small tool process per tool, named by a
 * run-unique prefix and a letter. Each tool runs by starting its process through
 * WorkflowTestContext and reading back the resulting process context. Fixtures go into the
 * application tables through JdbcTemplate, or through Hibernate DAOs inside a TransactionTemplate.
 * Most fixtures are deleted by fixed ids or prefixes first, so the class can rerun on a kept
 * database. A document server on a free port serves the invoice files before the context starts.
 * The mail tests point the engine's SMTP port at a GreenMail server while they run.
 */
package com.talrarex.util.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.util.extension.P0013Reklamacje.SendAboutReception;
import com.talrarex.util.extension.P0013Reklamacje.SendAboutSolution;
import com.talrarex.util.extension.P0013Reklamacje.StartProcess;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassDao;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.servlet.extension.CheckUploadDocument;
import com.valdador.pwfl.servlet.extension.ServletController;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

import standin.docserver.DocumentServerStandIn;

/**
 * The specification process's tools that list its participants, record a unit's acceptance or verification, send a
 * specification back, set a type's units and prepare an automatically created process's units, the complaint's
 * registration and its reception's and solution's mails (to a local SMTP server), the confirmation's PDF and the invoice process's tools that read an invoice from the document server
 * (its stand-in), run by the engine's Java class tool agent as a tool activity names them; the servlet and the
 * controller that refuse a process whose documents are checked out for editing.
 */
class P0013GetParticipantsTest {

	/**
	 * Suffixes pick the tool process: none for participants; a, v, i, c, b, t, e, o, s, f and r
	 * for the others; d, u, k and s also name test users.
	 */
	private static final String PROCESS = "h27tool" + System.nanoTime() % 100000000;
	private static XmlWebApplicationContext root;
	private static DocumentServerStandIn documentServer;
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		// The document server serves files from a documents folder under this temporary directory.
		Path documents = Files.createTempDirectory("docserver");
		Files.createDirectory(documents.resolve("documents"));
		// Each "key:value" line is read by the invoice tools. Amounts use a comma decimal and a
		// dot for thousands, dates are dd/MM/yy, and each Distr line ends with its amount after
		// ";".
		String invoice9 = "Voucher1:V1\nVoucher2:V2\nInvNo:FV/9\nVendName:Frytex\nVendID:D-1\n"
				+ "VendNIP:521\nVendStreet:Polna 1\nVendCity:Kutno\nCurr:PLN\nSellDate:05/03/21\nBookDate:06/03/21\nDueDate:20/03/21\nDueTerms:14\nAmtNet:1.000,00\nAssignID:jkowal\nDistr1:400;401;M1;P1;250,00\nDistr2:500;501;M2;P2;750,00\n";
		Files.writeString(documents.resolve("documents/F-9.txt"), invoice9);
		// F-10 drops voucher V2, has net 100 and distributions 29 and 71, so its percentages
		// become 29.0 and 71.0.
		Files.writeString(documents.resolve("documents/F-10.txt"), invoice9.replace("V2", "").replace("1.000", "100").replace("250", "29").replace("750", "71"));
		// F-11's AssignID is the run's own user PROCESS + "d", which the assignee test creates.
		Files.writeString(documents.resolve("documents/F-11.txt"), invoice9.replace("jkowal", PROCESS + "d"));
		// ServerSocket(0) gets a free port and is closed before the server binds to it.
		// docserver.url is set before the context and the tools start.
		try (ServerSocket socket = new ServerSocket(0)) {
			documentServer = new DocumentServerStandIn(socket.getLocalPort(), documents.toString());
			System.setProperty("docserver.url", "http://localhost:" + socket.getLocalPort());
		}
		documentServer.start();
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		// The participants tool reads initiator, verifiers and acceptors and writes uczestnicy.
		upload(PROCESS, P0013GetParticipants.class, new String[] { "inicjator", "osoby_ver", "osoby_akc", "uczestnicy OUT" });
		// Only the acceptance tool has "dzial OUT", which is why accept() presets dzial just for
		// it.
		upload(PROCESS + "a", P0013AddUnitAkceptance.class, new String[] { "osoba", "dzialy", "stat INOUT", "zaakcept INOUT", "osoby_akc INOUT",
				"kon_akc OUT", "nazwiska INOUT", "dzial OUT" });
		upload(PROCESS + "v", P0013AddUnitVerification.class, new String[] { "osoba", "dzialy", "stat INOUT", "zaakcept INOUT", "osoby_akc INOUT",
				"kon_akc OUT", "nazwiska INOUT" });
		// The fields after the parameters are not passed to the tool, yet the test reads them back
		// after the run.
		upload(PROCESS + "i", P0013GetInitData.class, new String[] { "processId", "activityId", "transaction", "inicjator", "typ", "marka", "kod_prod",
				"wersja", "akcja OUT" }, "dzial_akc", "dzial_wer", "stat_akc", "osoby_akc", "zaakc_osob", "zaakc_osob_name", "dzial", "status_wer",
				"osoby_wer", "zwer_osob", "zwer_osob_name", "os_type", "DocIds");
		upload(PROCESS + "c", P0013GenerateConfirmation.class, new String[] { "processId", "activityId", "transaction", "DocIds" }, "nr");
		upload(PROCESS + "b", P0013SendBackSpecifikation.class, new String[] { "dzialy", "stat INOUT", "zaakcept INOUT", "nazwiska INOUT",
				"akcja INOUT", "osoby_akc OUT", "dzial OUT" });
		// The complaint tools get only the engine values and work on the process's fields.
		upload(PROCESS + "t", StartProcess.class, new String[] { "transaction", "processId", "activityId" }, "Initiator", "zglaszajacy_reklamacje_login",
				"zglaszajacy_reklamacje", "sposob_rejestracji", "koordynator_login", "koordynator", "data_zgloszenia", "godzina_zgloszenia",
				"status_wewnetrzny", "status_zgloszenia");
		upload(PROCESS + "e", SendAboutReception.class, new String[] { "transaction", "processId", "activityId" }, "marka", "email", "numer_reklamacji",
				"sposob_rejestracji", "data_rozpoczecia_obslugi_reklamacji", "godzina_rozpoczecia_obslugi_reklamacji");
		upload(PROCESS + "o", SendAboutSolution.class, new String[] { "transaction", "processId", "activityId" }, "marka", "email", "numer_reklamacji",
				"status_wewnetrzny", "koordynator_login", "zglaszajacy_reklamacje_login", "osoba_odpowiedzialna_login", "data_zakonczenia_obslugi_reklamacji",
				"godzina_zakonczenia_obslugi_reklamacji");
		String[] units = { "typ", "akc_ous", "akc_users", "akc_status", "ver_ous", "ver_users", "ver_status", "zaakc", "zaakc_nazw", "zwer",
				"zwer_nazw", "dzial" };
		String[] unitParameters = new String[units.length];
		for (int i = 0; i < units.length; i++) {
			// The first unit parameter, typ, is input; every other is OUT.
			unitParameters[i] = units[i] + (i == 0 ? "" : " OUT");
		}
		upload(PROCESS + "s", P0013SetAkc_VerOu.class, unitParameters);
		String[] invoice = new String[INVOICE.length];
		for (int i = 0; i < INVOICE.length; i++) {
			// Id_dokumentu is input and every other invoice variable is INOUT; INVOICE is
			// initialized when the class loads, before start() runs.
			invoice[i] = INVOICE[i] + (i == 0 ? "" : " INOUT");
		}
		// Both invoice tools get identical parameters, so the tests drive them the same way.
		upload(PROCESS + "f", GetFFInvoiceData.class, invoice);
		upload(PROCESS + "r", RefreshData.class, invoice);
		jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		jdbc.update("delete from pm_organizationalunits where id between 27001 and 27002");
		// Units 27001 and 27002, named h27-D1 and h27-D2, serve the init-data and specification
		// tests.
		jdbc.update("insert into pm_organizationalunits (id, organizationalunitname, organizationalunitsymbol) values (27001, 'h27-D1', 'h27-D1'),"
				+ " (27002, 'h27-D2', 'h27-D2')");
	}

	/**
	 * The order of these names is the invoice tools' parameter order.
	 */
	private static final String[] INVOICE = { "Id_dokumentu", "Numery_voucherow", "Nr_faktury", "Dostawca", "Kod_dostawcy", "Nip", "Adres",
			"Miasto", "Kwota_netto", "Waluta", "Data_sprzedazy", "Data_wystawienia_faktury", "Termin_platnosci", "Warunki_platnosci", "Dysponent",
			"Konto", "Subkonto", "Projekt", "MPK", "Kwota", "Procent", "Osoba_merytoryczna", "Dzial_dysponenta", "Konto_list", "mpk_list",
			"Akc_pobrania", "projekt_list", "SubKonto_list" };

	/**
	 * Uploads the process of the id whose activity "run" runs the tool with the parameters (a field or an engine value, with " OUT" or
	 * " INOUT" where the tool's value goes back to it), its fields the parameters' and the other variables.
	 */
	private static void upload(String process, Class<?> tool, String[] parameters, String... variables) {
		// The fields are the extra variables plus each parameter's name, taken before " OUT" or "
		// INOUT", except engine values that are not process fields.
		String fields = WorkflowTestContext.fields(variables);
		for (String parameter : parameters) {
			String name = parameter.split(" ")[0];
			fields += List.of("processId", "activityId", "transaction").contains(name) ? "" : WorkflowTestContext.fields(name);
		}
		WorkflowTestContext.upload(process + "_pkg", WorkflowTestContext.toolProcess(process, fields, tool.getName(), parameters));
	}

	@AfterAll
	static void stop() {
		// The context closes before the document server stops.
		root.close();
		documentServer.stop();
	}

	@Test
	void anAutomaticProcessGetsItsUnitsPackedAndEndsWithoutAnAcceptancePath() {
		// Two acceptor units and one verifier unit.
		Map<String, Object> context = initData("h27-D1;h27-D2", "h27-D2");
		// Expected: action do_akceptacji, the current unit is the first acceptor unit, per-unit
		// NIE and brak values joined by ";", the verifying unit with its NIE status, and os_type
		// auto.
		assertEquals(List.of("do_akceptacji", "h27-D1", "NIE;NIE", "brak;brak", "h27-D2", "NIE", "auto"), List.of(context.get("akcja"),
				context.get("dzial"), context.get("stat_akc"), context.get("zaakc_osob"), context.get("dzial_wer"), context.get("status_wer"),
				context.get("os_type")));
		// A blank verifier list makes the run throw.
		assertThrows(RuntimeException.class, () -> initData("h27-D1", " "));
	}

	private static Map<String, Object> initData(String acceptors, String verifiers) {
		Map<String, Object> variables = new HashMap<>(Map.of("typ", "T", "marka", "M", "kod_prod", "K", "wersja", "1", "dzial_akc", acceptors,
				"dzial_wer", verifiers, "akcja", ""));
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + "i", variables));
	}

	@Test
	void theInvoiceOfTheDocumentServerFillsTheProcessAndAnUnknownOneIsToBeCompleted() {
		for (String tool : new String[] { "f", "r" }) {
			Map<String, Object> read = invoice(tool, "F-9");
			// F-9 gives vouchers joined by ",", sale date 05/03/21 as 2021-03-05, accounts joined
			// by ";", amounts 250,00 as 250.00, and percentage 250 / 1000 × 100 = 25.0.
			assertEquals(List.of("V1,V2", "FV/9", "2021-03-05", "400;500", "250.00;750.00", "25.0;75.0", "Do uzupelnienia"),
					List.of(read.get("Numery_voucherow"), read.get("Nr_faktury"), read.get("Data_sprzedazy"), read.get("Konto"), read.get("Kwota"),
							read.get("Procent"), read.get("Akc_pobrania")), tool);
			Map<String, Object> oneVoucher = invoice(tool, "F-10");
			// F-10 has a single voucher and projects from both distributions, with 29 / 100 × 100
			// = 29.0.
			assertEquals(List.of("V1", "P1;P2", "29.0;71.0"), List.of(oneVoucher.get("Numery_voucherow"), oneVoucher.get("Projekt"), oneVoucher.get("Procent")), tool);
		}
		for (String tool : new String[] { "f", "r" }) {
			// F-0 has no file: the status is still set, while Nr_faktury keeps the "-" that
			// invoice() preset.
			assertEquals(List.of("Do uzupelnienia", "-"), List.of(invoice(tool, "F-0").get("Akc_pobrania"), invoice(tool, "F-0").get("Nr_faktury")), tool);
		}
	}

	@Test
	void aDysponentInNoUnitKeepsTheStatusOfTheInvoice() {
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> root.getBean(UserDao.class)
				.save(new User(PROCESS + "d", "x")));
		// The role row is inserted only when missing, so reruns leave one row.
		jdbc.update("insert into pm_roles (id, packageid, processdefid, roleid, rolename) select -27002, 'FarmFrites', 'ObFaktury', 'Osoba_dzielaca',"
				+ " 'Osoba_dzielaca' where not exists (select 1 from pm_roles where packageid = 'FarmFrites' and processdefid = 'ObFaktury'"
				+ " and roleid = 'Osoba_dzielaca')");
		jdbc.update("delete from pm_positions where id = -27002");
		// The position binds the user by the objectid selected from usertable and has no
		// organizational unit.
		jdbc.update("insert into pm_positions (id, positionname, positionsymbol, userid) select -27002, ?, ?, objectid from usertable where userid = ?",
				PROCESS, PROCESS + "d", PROCESS + "d");
		jdbc.update("insert into pm_positionrole (positionid, roleid) select -27002, id from pm_roles where packageid = 'FarmFrites'"
				+ " and processdefid = 'ObFaktury' and roleid = 'Osoba_dzielaca'");
		for (String tool : new String[] { "f", "r" }) {
			Map<String, Object> read = invoice(tool, "F-11");
			// The status becomes "Dane uzupelnione", and Dzial_dysponenta keeps its preset "-"
			// because the position has no unit.
			assertEquals(List.of("Dane uzupelnione", "-"), List.of(read.get("Akc_pobrania"), read.get("Dzial_dysponenta")), tool);
		}
	}

	private static Map<String, Object> invoice(String tool, String document) {
		Map<String, Object> variables = new HashMap<>();
		for (String variable : INVOICE) {
			// Every invoice variable starts as "-", so any output the tool leaves alone reads "-".
			variables.put(variable, "-");
		}
		variables.put("Id_dokumentu", document);
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + tool, variables));
	}

	@Test
	void aSpecificationSentBackReopensTheLastAcceptedUnitOrGoesBackToRegistration() {
		// With TAK;TAK;NIE, D2 is the last accepted unit and is reopened. Its status goes back to
		// NIE, its acceptor and name become brak, its recorded acceptor goes to osoby_akc, and
		// dzial is D2.
		Map<String, Object> back = sendBack("TAK;TAK;NIE");
		assertEquals(List.of("TAK;NIE;NIE", "jan;brak;brak", "J;brak;brak", "ewa", "D2", "Cofniecie do akceptacji"), List.of(back.get("stat"),
				back.get("zaakcept"), back.get("nazwiska"), back.get("osoby_akc"), back.get("dzial"), back.get("akcja")));
		// With no accepted unit, the statuses stay and osoby_akc becomes admin.
		back = sendBack("NIE;NIE;NIE");
		assertEquals(List.of("NIE;NIE;NIE", "admin", "Cofniecie do rejetstracji"), List.of(back.get("stat"), back.get("osoby_akc"), back.get("akcja")));
	}

	private static Map<String, Object> sendBack(String states) {
		Map<String, Object> variables = new HashMap<>(Map.of("dzialy", "D1;D2;D3", "stat", states, "zaakcept", "jan;ewa;brak", "nazwiska",
				"J;E;brak", "akcja", "", "osoby_akc", "", "dzial", ""));
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + "b", variables));
	}

	@Test
	void theUnitsOfASpecificationsTypeComeFromItsTablesOrNothingForAnUnknownUnit() {
		// Rows of earlier runs are cleared by the h27 prefix first.
		jdbc.update("delete from p0013_specification_akc_ou where type_of_specyfikation like 'h27%'");
		jdbc.update("delete from p0013_specification_ver_ou where type_of_specyfikation like 'h27%'");
		// h27spec gets acceptance units h27-D1 and h27-D2; h27bad gets "none", which is no
		// organizational unit.
		jdbc.update("insert into p0013_specification_akc_ou values (nextval('p0013_specification_akc_ou_seq'), 'h27spec', 'h27-D1', '1'),"
				+ " (nextval('p0013_specification_akc_ou_seq'), 'h27spec', 'h27-D2', '2'), (nextval('p0013_specification_akc_ou_seq'), 'h27bad', 'none', '1')");
		jdbc.update("insert into p0013_specification_ver_ou values (nextval('p0013_specification_ver_ou_seq'), 'h27spec', 'h27-D2', '1')");
		Map<String, Object> units = specificationUnits("h27spec");
		// The acceptance units are joined by ";" with one NIE and one brak each, dzial is the
		// first of them, and D2 is the single verifying unit.
		assertEquals(List.of("h27-D1;h27-D2", "NIE;NIE", "brak;brak", "h27-D1", "h27-D2", "NIE", "brak"), List.of(units.get("akc_ous"),
				units.get("akc_status"), units.get("zaakc"), units.get("dzial"), units.get("ver_ous"), units.get("ver_status"), units.get("zwer")));
		// For an unknown unit the tool writes nothing, so the "-" presets stay.
		assertEquals(List.of("-", "-"), List.of(specificationUnits("h27bad").get("akc_ous"), specificationUnits("h27bad").get("dzial")));
	}

	private static Map<String, Object> specificationUnits(String type) {
		Map<String, Object> variables = new HashMap<>();
		for (String unit : new String[] { "akc_ous", "akc_users", "akc_status", "ver_ous", "ver_users", "ver_status", "zaakc", "zaakc_nazw", "zwer",
				"zwer_nazw", "dzial" }) {
			variables.put(unit, "-");
		}
		variables.put("typ", type);
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + "s", variables));
	}

	@Test
	void aComplaintIsRegisteredInTheNameOfItsInitiatorOrNotAtAllForAnUnknownOne() {
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			User initiator = new User(PROCESS + "u", "x");
			initiator.setFirstName("Anna");
			initiator.setLastName("Nowak");
			root.getBean(UserDao.class).save(initiator);
		});
		Map<String, Object> complaint = complaint(PROCESS + "u");
		// The registration writes the initiator's login, "first last" name, the mode Normalny and
		// a bilingual status.
		assertEquals(List.of(PROCESS + "u", "Anna Nowak", "Normalny", "Nie zarejestrowane/Not entered"), List.of(complaint.get(
				"zglaszajacy_reklamacje_login"), complaint.get("zglaszajacy_reklamacje"), complaint.get("sposob_rejestracji"), complaint.get("status_zgloszenia")));
		assertEquals(true, String.valueOf(complaint.get("data_zgloszenia")).matches("\\d{4}-\\d{2}-\\d{2}"));
		// For an unknown initiator nothing is written, so the preset "-" stays.
		assertEquals("-", complaint("nobody" + PROCESS).get("sposob_rejestracji"));
		TimeZone zone = TimeZone.getDefault();
		int hour = LocalTime.now(ZoneOffset.UTC).getHour();
		// The offset puts local time at midnight. At UTC 15:xx the offset is 24 - 15 = +9; at
		// 05:xx it is -5. Both give 00:xx, so the hour must follow the default zone.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hour > 12 ? 24 - hour : -hour)));
		try {
			assertEquals("00", String.valueOf(complaint(PROCESS + "u").get("godzina_zgloszenia")).substring(0, 2));
		} finally {
			// The default zone is JVM-wide, so it is restored even if the assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	private static Map<String, Object> complaint(String initiator) {
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + "t", Map.of("Initiator", initiator,
				"sposob_rejestracji", "-")));
	}

	@Test
	void theClientIsMailedTheReceptionAndTheSolutionOfAComplaintWithItsReportAndTheCoordinatorTheSolution() throws Exception {
		Path folder = Files.createTempDirectory("reception");
		// A minimal JasperReports model with one static text, and an HTML body for both mails.
		Files.writeString(folder.resolve("model.jrxml"), "<jasperReport xmlns='http://jasperreports.sourceforge.net/jasperreports' name='r'"
				+ " pageWidth='595' pageHeight='842' columnWidth='555'><title><band height='20'><staticText><reportElement x='0' y='0'"
				+ " width='200' height='20'/><text><![CDATA[Reklamacja]]></text></staticText></band></title></jasperReport>");
		Files.writeString(folder.resolve("mail.html"), "Przyjeto reklamacje");
		jdbc.update("delete from p0013_conf where name = ?", "modelPath" + PROCESS);
		// The row is named "modelPath" + marka, where marka is PROCESS in these tests. It holds
		// the model path and the folder, with a trailing "/", where the report PDF is written.
		jdbc.update("insert into p0013_conf values (?, ?, ?)", "modelPath" + PROCESS, folder.resolve("model.jrxml").toString(), folder + "/");
		// Each template row maps a message kind and marka to a body file and a subject prefix; the
		// subject is the prefix plus the complaint number, as in "Reklamacja R/7".
		jdbc.update("insert into p0013_messages_template_path values ('RECEPTION_MESSAGE', ?, ?, 'Reklamacja '), ('APPROVE_MESSAGE', ?, ?, 'Uznana ')",
				PROCESS, folder.resolve("mail.html").toString(), PROCESS, folder.resolve("mail.html").toString());
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			User coordinator = new User(PROCESS + "k", "x");
			coordinator.setEmail("koordynator@example.com");
			root.getBean(UserDao.class).save(coordinator);
		});
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// The engine's SMTP port property is set at run time to GreenMail's port and removed in
		// finally.
		Shark.getInstance().getProperties().setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
		try {
			Map<String, Object> received = reception("Normalny");
			// Waits up to 5000 ms for one message.
			assertEquals(true, smtp.waitForIncomingEmail(5000, 1));
			assertEquals(List.of("Reklamacja R/7", "klient@example.com"), List.of(smtp.getReceivedMessages()[0].getSubject(),
					smtp.getReceivedMessages()[0].getAllRecipients()[0].toString()));
			// The report's name is the complaint number without its "/" followed by
			// "Reception.pdf".
			assertEquals(true, Files.exists(folder.resolve("R7Reception.pdf")));
			assertEquals(true, String.valueOf(received.get("data_rozpoczecia_obslugi_reklamacji")).matches("\\d{4}-\\d{2}-\\d{2}"));
			// Registration "Awaryjny" leaves the reception date unset.
			assertEquals("-", reception("Awaryjny").get("data_rozpoczecia_obslugi_reklamacji"));
			Map<String, Object> solved = solution("Reklamacja uznana/Claim accepted");
			// Waits until four messages have arrived; the solution's two are at indices 2 and 3,
			// to the client and then to the coordinator.
			assertEquals(true, smtp.waitForIncomingEmail(5000, 4));
			assertEquals(List.of("Uznana R/7", "klient@example.com", "Uznana R/7", "koordynator@example.com"), List.of(smtp.getReceivedMessages()[2]
					.getSubject(), smtp.getReceivedMessages()[2].getAllRecipients()[0].toString(), smtp.getReceivedMessages()[3].getSubject(),
					smtp.getReceivedMessages()[3].getAllRecipients()[0].toString()));
			assertEquals(true, String.valueOf(solved.get("data_zakonczenia_obslugi_reklamacji")).matches("\\d{4}-\\d{2}-\\d{2}"));
			// "W toku" leaves the end date unset, and the final count of 4 shows it sends nothing.
			assertEquals("-", solution("W toku").get("data_zakonczenia_obslugi_reklamacji"));
			assertEquals(4, smtp.getReceivedMessages().length);
		} finally {
			Shark.getInstance().getProperties().remove("DefaultMailMessageHandler.SMTPPortNo");
			smtp.stop();
			jdbc.update("delete from p0013_messages_template_path where marka = ?", PROCESS);
		}
	}

	private static Map<String, Object> solution(String state) {
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + "o", Map.of("marka", PROCESS,
				"email", "klient@example.com", "numer_reklamacji", "R/7", "status_wewnetrzny", state, "koordynator_login", PROCESS + "k",
				"data_zakonczenia_obslugi_reklamacji", "-")));
	}

	private static Map<String, Object> reception(String registration) {
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + "e", Map.of("marka", PROCESS,
				"email", "klient@example.com", "numer_reklamacji", "R/7", "sposob_rejestracji", registration, "data_rozpoczecia_obslugi_reklamacji", "-")));
	}

	@Test
	void theConfirmationIsAPdfOfItsTemplateAttachedToTheProcessOnceItsClassExists() throws Exception {
		// Renames any existing class and template by appending their id, so the first run finds
		// neither name.
		jdbc.update("update pm_docclass set name = name || id where name = 'Zapotrzebowania'");
		jdbc.update("update pm_doc_templates set templatename = templatename || id where templatename = 'Metryczka zapotrzebowa\u0144'");
		Map<String, Object> variables = Map.of("nr", "Z/1", "DocIds", "");
		// With no such class the tool attaches nothing, and DocIds stays "".
		assertEquals("", ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + "c", variables))
				.get("DocIds"));
		Path template = Files.createTempFile(PROCESS, ".xml");
		Files.writeString(template, "<potwierdzenie><paragraph>Zapotrzebowanie @nr@</paragraph></potwierdzenie>");
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			try {
				DocumentTemplateTable row = new DocumentTemplateTable();
				row.setTemplateName("Metryczka zapotrzebowa\u0144");
				row.setTemplatePath(template.toString());
				// The template is registered for the confirmation's own process, and @nr@ takes
				// the nr field.
				row.setProcessId(PROCESS + "c");
				ServiceFactory.getDocumentTemplateService().addDocumentTemplate(row);
				Directory directory = ArchiveTestContext.directory(root, PROCESS);
				DocumentClass documentClass = new DocumentClass();
				documentClass.setName("Zapotrzebowania");
				documentClass.setDirectory(directory);
				ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		String docIds = (String) ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + "c", variables)).get("DocIds");
		try (InputStream pdf = root.getBean(FileService.class).getFileInputStream(Long.valueOf(docIds))) {
			assertEquals("Zapotrzebowanie Z/1", new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).trim());
		}
	}

	@Test
	void aProcessWhoseDocumentIsCheckedOutForEditingIsRefused() throws Exception {
		// The class and file are saved directly through the current Hibernate session, and the
		// class's index table is created before the file id is returned.
		Long file = new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> {
			DocumentClass documentClass = new DocumentClass();
			documentClass.setName("h27-" + PROCESS);
			root.getBean(SessionFactory.class).getCurrentSession().save(documentClass);
			root.getBean(DocumentClassDao.class).createDocClassTable(documentClass.getId());
			WfFile scan = new WfFile();
			scan.setFileName("scan.pdf");
			scan.setSystemFileName(PROCESS);
			scan.setDocumentClass(documentClass);
			root.getBean(SessionFactory.class).getCurrentSession().save(scan);
			return scan.getId();
		});
		// The index table's name is "pm_idx000" followed by the file's class id; the file gets its
		// row there.
		jdbc.update("insert into pm_idx000" + jdbc.queryForObject("select docclassid from pm_files where id = ?", Long.class, file)
				+ " (fileid) values (?)", file);
		// The file is its own newest version and is ready.
		jdbc.update("insert into pm_file_versions (fileid, newest_fileid, state) values (?, ?, 'STATE_READY')", file, file);
		String processId = WorkflowTestContext.startProcess(PROCESS + "i", Map.of("DocIds", String.valueOf(file)));
		// Links the file to the process through the process's objectid.
		jdbc.update("insert into pm_activity_document (fileid, process) values (?, (select objectid from processes where id = ?))", file, processId);
		assertEquals(List.of("akceptacja", "akceptacja"), List.of(uploadChecked(processId), controllerChecked(processId)));
		jdbc.update("update pm_file_versions set state = 'STATE_EDIT' where fileid = ?", file);
		// Once the version is in STATE_EDIT, both the servlet and the controller refuse.
		assertEquals(List.of("blad", "blad"), List.of(uploadChecked(processId), controllerChecked(processId)));
		// A process with no documents is refused by the controller too.
		assertEquals("blad", controllerChecked(WorkflowTestContext.startProcess(PROCESS + "i", Map.of())));
	}

	private static String uploadChecked(String processId) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/CheckUploadDocument");
		request.addParameter("processId", processId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new CheckUploadDocument().doPost(request, response);
		// (?s) lets "." cross line ends; the greedy leading ".*" makes the result the text of the
		// last <name> element.
		return response.getContentAsString().replaceAll("(?s).*<name>(.*)</name>.*", "$1");
	}

	private static String controllerChecked(String processId) throws Exception {
		// The controller runs alone in a standalone MockMvc, without the application context's web
		// setup.
		return MockMvcBuilders.standaloneSetup(new ServletController()).build().perform(get("/custom/servlet/CheckUploadDocument")
				.param("activityId", "a").param("processId", processId)).andReturn().getResponse().getContentAsString();
	}

	@Test
	void theChooserListsEachTypeWithAVerifyingUnitAndAnAcceptorOnceAndSkipsAUnitWithNone() {
		jdbc.update("delete from p0013_specification_akc_ou where type_of_specyfikation like 'h27dc%'");
		jdbc.update("delete from p0013_specification_ver_ou where type_of_specyfikation like 'h27dc%'");
		jdbc.update("delete from pm_positions where id = -27001");
		jdbc.update("delete from pm_organizationalunits where id between 27003 and 27004");
		jdbc.update("insert into pm_organizationalunits (id, organizationalunitname, organizationalunitsymbol) values (27003, 'h27-D3', 'h27-D3'),"
				+ " (27004, 'h27-D4', 'h27-D4')");
		// The role is inserted only if missing, as in the assignee test.
		jdbc.update("insert into pm_roles (id, packageid, processdefid, roleid, rolename) select -27001, 'FarmFrites', 'prospec', 'os_ack_spec',"
				+ " 'os_ack_spec' where not exists (select 1 from pm_roles where packageid = 'FarmFrites' and processdefid = 'prospec' and roleid = 'os_ack_spec')");
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			User acceptor = new User(PROCESS + "s", "x");
			acceptor.setActive(true);
			root.getBean(UserDao.class).save(acceptor);
		});
		// The active user's position lies in unit h27-D3 with that role, making it the only unit
		// with an acceptor.
		jdbc.update("insert into pm_positions (id, positionname, positionsymbol, userid, organizationalunitid) select -27001, ?, ?, objectid, 27003"
				+ " from usertable where userid = ?", PROCESS, PROCESS, PROCESS + "s");
		jdbc.update("insert into pm_positionrole (positionid, roleid) select -27001, id from pm_roles where packageid = 'FarmFrites'"
				+ " and processdefid = 'prospec' and roleid = 'os_ack_spec'");
		// h27dc1 lists h27-D3 twice, h27dc2 lists h27-D4, and h27dc3 lists h27-D3.
		jdbc.update("insert into p0013_specification_akc_ou values (nextval('p0013_specification_akc_ou_seq'), 'h27dc1', 'h27-D3', '1'),"
				+ " (nextval('p0013_specification_akc_ou_seq'), 'h27dc1', 'h27-D3', '2'), (nextval('p0013_specification_akc_ou_seq'), 'h27dc2', 'h27-D4', '1'),"
				+ " (nextval('p0013_specification_akc_ou_seq'), 'h27dc3', 'h27-D3', '1')");
		// Only h27dc1 and h27dc2 have a verifying unit.
		jdbc.update("insert into p0013_specification_ver_ou values (nextval('p0013_specification_ver_ou_seq'), 'h27dc1', 'h27-D4', '1'),"
				+ " (nextval('p0013_specification_ver_ou_seq'), 'h27dc2', 'h27-D4', '1')");
		@SuppressWarnings("unchecked")
		List<Map<String, String>> types = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(
				"com.talrarex.util.extension.DataChoosers.P0013GetSpec_ou_realtions", "getDataChooserResult",
				new Object[] { 0, 10000, "", "ASC", new HashMap<>(), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
		// h27dc1 appears once despite two rows; h27dc2 is skipped because h27-D4 has no acceptor,
		// and h27dc3 because it has no verifying unit.
		assertEquals(List.of("h27dc1"), types.stream().map(row -> row.get("typ_spec")).filter(type -> type.startsWith("h27dc")).toList());
	}

	@Test
	void theInitiatorAcceptorsAndVerifiersBecomeTheParticipantsSkippingBlankLists() {
		// The order is initiator, then acceptors, then verifiers.
		assertEquals("jan;ewa;anna", participants("jan", "anna", "ewa"));
		// A blank acceptor list is skipped, leaving initiator;verifiers.
		assertEquals("jan;anna", participants("jan", "anna", " "));
	}

	@Test
	void anAcceptanceMarksTheFirstOpenUnitAndEndsAfterTheLastOrNeedsAnAcceptor() {
		// The single open unit D1 is accepted by admin, and as it is the last unit, kon_akc
		// becomes TAK.
		Map<String, Object> accepted = accept("a", "admin", "D1", "NIE", "");
		assertEquals(List.of("TAK", "admin", "TAK"), List.of(accepted.get("stat"), accepted.get("zaakcept"), accepted.get("kon_akc")));
		// A blank acceptor leaves the unit open, zaakcept empty and kon_akc NIE.
		Map<String, Object> refused = accept("a", " ", "D1", "NIE", "");
		assertEquals(List.of("NIE", "", "NIE"), List.of(refused.get("stat"), refused.get("zaakcept"), refused.get("kon_akc")));
	}

	@Test
	void aVerificationSkipsTheUnitsAlreadyVerified() {
		// D1 is already TAK and is skipped; D2 is verified by admin, whose name is appended after
		// the earlier one.
		Map<String, Object> verified = accept("v", "admin", "D1;D2", "TAK;NIE", "jan; ");
		assertEquals(List.of("TAK;TAK", "jan;admin", "TAK"), List.of(verified.get("stat"), verified.get("zaakcept"), verified.get("kon_akc")));
	}

	private static Map<String, Object> accept(String tool, String acceptor, String units, String states, String previous) {
		Map<String, Object> variables = new HashMap<>(Map.of("osoba", acceptor, "dzialy", units, "stat", states, "zaakcept", previous, "osoby_akc", "",
				"kon_akc", "NIE", "nazwiska", previous));
		if (tool.equals("a")) {
			// Only the acceptance tool's process has the dzial field.
			variables.put("dzial", "");
		}
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS + tool, variables));
	}

	private static Object participants(String initiator, String verifiers, String acceptors) {
		Map<String, Object> variables = new HashMap<>(Map.of("inicjator", initiator, "osoby_ver", verifiers, "osoby_akc", acceptors));
		return ServiceFactory.getProcessService().getProcessContext(WorkflowTestContext.startProcess(PROCESS, variables)).get("uczestnicy");
	}

	@Test
	void theComplaintsReportIsStoredInItsClassAndAnsweredAsTheStoredFilesId() throws Exception {
		Path model = Files.createTempFile("h38model", ".jrxml");
		Files.writeString(model, "<jasperReport xmlns='http://jasperreports.sourceforge.net/jasperreports' name='r' pageWidth='595' pageHeight='842'"
				+ " columnWidth='555'><title><band height='20'><staticText><reportElement x='0' y='0' width='200' height='20'/><text><![CDATA[R]]></text>"
				+ "</staticText></band></title></jasperReport>");
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		jdbc.update("insert into p0013_conf values ('modelPathH38', ?, ?) on conflict (name) do update set param1 = excluded.param1, param2 = excluded.param2",
				model.toString(), model.getParent() + "/");
		// marka H38 selects the conf row modelPathH38; the JSON also gives the complaint number.
		String answer = MockMvcBuilders.standaloneSetup(new com.valdador.pwfl.servlet.extension.P0013Reklamacje.ReklamacjeController()).build()
				.perform(get("/custom/servlet/GenerateJasperRecord").param("jSon", "{\"numerReklamacji\":\"R-38\",\"marka\":\"H38\"}"))
				.andReturn().getResponse().getContentAsString();
		// The body is the stored file's id, as text encoded in Base64.
		long fileId = Long.parseLong(new String(java.util.Base64.getDecoder().decode(answer)));
		// The report is stored in the document class "Reklamacje temp".
		assertEquals("Reklamacje temp", jdbc.queryForObject("select c.name from pm_files f join pm_docclass c on c.id = f.docclassid where f.id = ?",
				String.class, fileId));
	}
}
