/*
 * Runs the project's workflow extensions inside the Shark engine that the root web context starts.
 * Each test uploads an XPDL package built from strings, synchronizes packages so the engine loads
 * it, and then creates and starts a process as admin within a Shark transaction. Assignment tests
 * read the users on the not-started activities. Tool tests read the process context right after
 * start, expecting the tools to have written their outputs by then. Shark properties for the SMTP
 * port and the working directory are set before the runs that need them and reset afterwards,
 * because the engine instance is shared across tests.
 */
package com.talrarex.enhydra.assignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import com.talrarex.util.extension.CheckAppendix;
import com.talrarex.util.extension.GetLMInvoiceData;
import com.talrarex.util.extension.PodravkaPH_ASM;
import com.talrarex.util.extension.SendConfirmMail;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionDao;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 020_talrarex's jobs in the engine that the root context starts: the engine gives manual
 * activities through PlusWorkflowAssignmentManager (PlusWorkflow.conf), and the tools CheckAppendix
 * and PodravkaPH_ASM read the workbook of their activity's APPLICATION_DATA through jdbc:odbc.
 */
class TalrarexEngineJobsTest {

	/**
	 * "i22a" plus the first 10 hex digits of a dashless random UUID, giving 14 characters. It
	 * prefixes every package, process, user and row this run creates, so repeated runs on the same
	 * database don't collide.
	 */
	private static final String RUN = "i22a" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);

	private static XmlWebApplicationContext root;

	@BeforeAll
	static void start() {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	private static TransactionTemplate transaction() {
		return new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
	}

	/**
	 * Creates and starts one process in a single Shark transaction and commits it. On failure the
	 * transaction is rolled back and the error is rethrown. In every case the transaction's
	 * process locks are freed and the transaction is released.
	 */
	private static WfProcess run(String packageId, String processDefId) throws Exception {
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection connection = Shark.getInstance().getSharkConnection();
			connection.connect(t, "admin", "", "", "");
			WfProcess process = connection.createProcess(t, packageId, processDefId);
			process.start(t);
			t.commit();
			return process;
		} catch (Exception e) {
			t.rollback();
			throw e;
		} finally {
			Shark.getInstance().unlockProcesses(t);
			t.release();
		}
	}

	/**
	 * Collects the resource key of each assignee of each activity still in
	 * open.not_running.not_started, which is where a started manual activity waits. Null is passed
	 * in place of a transaction on each call.
	 */
	private static List<String> assignees(WfProcess process) throws Exception {
		List<String> users = new ArrayList<>();
		for (WfActivity activity : process.get_activities_in_state(null, "open.not_running.not_started").get_next_n_sequence(null, 0)) {
			for (WfAssignment assignment : activity.get_sequence_assignment(null, 0)) {
				users.add(assignment.assignee(null).resource_key(null));
			}
		}
		return users;
	}

	/**
	 * Builds one process with the process-level roles kierownik and nikt and a single manual
	 * activity, akceptacja (Implementation No), for the given performer. When assignment is
	 * non-null, an ASSIGNMENT extended attribute carries that text.
	 */
	private static String manual(String id, String performer, String assignment) {
		return "<WorkflowProcess Id='" + id + "' Name='" + id + "'><Participants><Participant Id='kierownik' Name='kierownik'>"
				+ "<ParticipantType Type='ROLE'/></Participant><Participant Id='nikt' Name='nikt'><ParticipantType Type='ROLE'/>"
				+ "</Participant></Participants><Activities><Activity Id='akceptacja' Name='akceptacja'><Implementation><No/></Implementation>"
				+ "<Performer>" + performer + "</Performer>" + (assignment == null ? "" : "<ExtendedAttributes><ExtendedAttribute Name='ASSIGNMENT' Value='"
				+ assignment + "'/></ExtendedAttributes>") + "</Activity></Activities></WorkflowProcess>";
	}

	@Test
	void theManualActivityGoesToTheHoldersOfItsRoleAndARoleThatNobodyHoldsToTheDefaultUser() throws Exception {
		// Four processes share one package: "a" for kierownik, "b" for nikt, "c" for nikt with an
		// ASSIGNMENT list, and "d" for ksiegowa, which is declared on the package rather than on a
		// process.
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + RUN + "_pkg' Name='pkg'>"
				+ "<Participants><Participant Id='ksiegowa' Name='ksiegowa'><ParticipantType Type='ROLE'/></Participant></Participants>"
				+ "<WorkflowProcesses>" + manual(RUN + "a", "kierownik", null) + manual(RUN + "b", "nikt", null)
				+ manual(RUN + "c", "nikt", "nobody" + RUN + "; " + RUN) + manual(RUN + "d", "ksiegowa", null) + "</WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		transaction().executeWithoutResult(status -> {
			// Role records for the package's participants must exist before getRole below can
			// return them.
			ServiceFactory.getRoleService().syncRolesWithPackage(RUN + "_pkg");
			// an inactive holder with no redirection is left out
			for (String name : List.of(RUN, RUN + "off")) {
				User holder = new User(name, "x");
				holder.setActive(name.equals(RUN));
				holder.setEmail(name + "@example.com");
				root.getBean(UserDao.class).save(holder);
				Position position = new Position();
				position.setName(name);
				position.setSymbol(name);
				position.setUser(holder);
				// A process-level participant's role is looked up with its process id; the
				// package-level ksiegowa is looked up with null.
				position.getRoles().add(ServiceFactory.getRoleService().getRole(RUN + "_pkg", RUN + "a", "kierownik"));
				position.getRoles().add(ServiceFactory.getRoleService().getRole(RUN + "_pkg", null, "ksiegowa"));
				root.getBean(PositionDao.class).save(position);
			}
		});
		// the activity's notification to its performers goes to the users it is given
		Path template = Files.createTempFile(RUN, ".html");
		Files.writeString(template, "<p>Zadanie @activityId@</p>");
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		// The notification definition is inserted with recipientperformer true, and its generated
		// id comes back through PostgreSQL's returning clause.
		Long notification = jdbc.queryForObject("insert into pm_nt_def (id, name, subject, templatepath, recipientperformer)"
				+ " values (nextval('pm_nt_def_id_seq'), ?, 'Nowe zadanie', ?, true) returning id", Long.class, RUN, template.toString());
		// The notification is linked only to akceptacja in process "a", so only that run sends
		// mail.
		jdbc.update("insert into pm_nt_procact (id, notificationdefid, processdefid, activitydefid) values (nextval('pm_nt_procact_id_seq'), ?, ?, 'akceptacja')",
				notification.toString(), RUN + "a");
		// GreenMail listens on a free port, and the engine's mail handler is pointed at it through
		// a Shark property that the finally block removes.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		Shark.getInstance().getProperties().setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
		try {
			// Only the active holder is assigned, and the notification must reach that user's
			// address within 5000 ms.
			assertEquals(List.of(RUN), assignees(run(RUN + "_pkg", RUN + "a")));
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(RUN + "@example.com", mail.getAllRecipients()[0].toString());
			assertEquals("Nowe zadanie", mail.getSubject());
		} finally {
			Shark.getInstance().getProperties().remove("DefaultMailMessageHandler.SMTPPortNo");
			smtp.stop();
		}
		// nikt has no holders, so the activity falls to admin.
		assertEquals(List.of("admin"), assignees(run(RUN + "_pkg", RUN + "b")));
		// the activity's ASSIGNMENT attribute comes before its role; a name that is no user is left out
		assertEquals(List.of(RUN), assignees(run(RUN + "_pkg", RUN + "c")));
		// a participant declared on the package is found for its process
		assertEquals(List.of(RUN), assignees(run(RUN + "_pkg", RUN + "d")));
	}

	@Test
	void theConfirmationMailGoesThroughTheProgramsMailServerAndAFailedSendIsOnlyLogged() throws Exception {
		// Authentication is disabled on this server so that SendConfirmMail can deliver to it.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		Shark.getInstance().getProperties().setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
		try {
			// The mail address and the request number are passed as the i_mail and
			// i_numer_zgloszenia application parameters.
			SendConfirmMail.execute(new AppParameter("i_mail", RUN + "@example.com"), new AppParameter("i_numer_zgloszenia", "Z/1"));
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(RUN + "@example.com", mail.getAllRecipients()[0].toString());
			assertEquals("Przyjecie zgloszenia", mail.getSubject());
		} finally {
			smtp.stop();
		}
		// no server listens on that port now: the send fails and is only logged
		assertEquals(false, SendConfirmMail.sendMail(RUN + "@example.com", "u", "p", "Z/3"));
		// The port property is removed only after the failed send, so sendMail still targets the
		// stopped server's port.
		Shark.getInstance().getProperties().remove("DefaultMailMessageHandler.SMTPPortNo");
	}

	/**
	 * Builds an activity that runs the class com.talrarex.util.extension.<application> with the
	 * given actual parameters, and passes the workbook path in APPLICATION_DATA as XLSFile=<path>.
	 */
	private static String tool(String id, String application, String workbook, String parameters) {
		return "<Activity Id='" + id + "' Name='" + id + "'><Implementation><Tool Id='" + application + "' Type='APPLICATION'>"
				+ "<ActualParameters>" + parameters + "</ActualParameters><ExtendedAttributes><ExtendedAttribute Name='AppClassName' "
				+ "Value='com.talrarex.util.extension." + application + "'/></ExtendedAttributes></Tool></Implementation><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='APPLICATION_DATA' Value='XLSFile=" + workbook + "'/></ExtendedAttributes></Activity>";
	}

	/**
	 * Declares one STRING formal parameter per mode, named p0, p1 and so on; for example, modes
	 * IN, OUT give p0 IN and p1 OUT. The application is run by Shark's JavaClassToolAgent.
	 */
	private static String application(Class<?> tool, String... modes) {
		StringBuilder formals = new StringBuilder();
		for (int i = 0; i < modes.length; i++) {
			formals.append("<FormalParameter Id='p" + i + "' Mode='" + modes[i] + "'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>");
		}
		return "<Application Id='" + tool.getSimpleName() + "' Name='" + tool.getSimpleName() + "'><FormalParameters>" + formals
				+ "</FormalParameters><ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application>";
	}

	private static String field(String id, String type) {
		return "<DataField Id='" + id + "' Name='" + id + "'><DataType><BasicType Type='" + type + "'/></DataType></DataField>";
	}

	/**
	 * Each call gets its own package and process id, so one test can run the tools twice. The
	 * process runs zalaczniki (CheckAppendix), then kontrahent (PodravkaPH_ASM), then koniec. The
	 * context read right after start is returned as the tools left it.
	 */
	private static Map<?, ?> runTools(String workbook) throws Exception {
		String id = RUN + "x" + UUID.randomUUID().toString().substring(0, 6);
		String common = "<ActualParameter>transaction</ActualParameter><ActualParameter>processId</ActualParameter><ActualParameter>activityId</ActualParameter>";
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + id + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + id + "' Name='excel'><DataFields>" + field("konta", "STRING")
				+ field("dokumentacja", "STRING") + field("nip", "STRING") + field("nazwa", "STRING") + field("adres", "STRING")
				+ field("kwoty", "STRING") + field("suma", "FLOAT") + "</DataFields><Applications>"
				+ application(CheckAppendix.class, "IN", "IN", "IN", "IN", "OUT")
				+ application(PodravkaPH_ASM.class, "IN", "IN", "IN", "INOUT", "OUT", "OUT", "IN", "OUT") + "</Applications><Activities>"
				+ tool("zalaczniki", "CheckAppendix", workbook, common + "<ActualParameter>konta</ActualParameter><ActualParameter>dokumentacja</ActualParameter>")
				+ tool("kontrahent", "PodravkaPH_ASM", workbook, "<ActualParameter>transaction</ActualParameter><ActualParameter>processId</ActualParameter>"
						+ "<ActualParameter>activityId</ActualParameter><ActualParameter>nip</ActualParameter><ActualParameter>nazwa</ActualParameter>"
						+ "<ActualParameter>adres</ActualParameter><ActualParameter>kwoty</ActualParameter><ActualParameter>suma</ActualParameter>")
				+ "<Activity Id='koniec' Name='koniec'><Implementation><No/></Implementation></Activity></Activities><Transitions>"
				+ "<Transition Id='t1' From='zalaczniki' To='kontrahent'/><Transition Id='t2' From='kontrahent' To='koniec'/></Transitions>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection connection = Shark.getInstance().getSharkConnection();
			connection.connect(t, "admin", "", "", "");
			WfProcess process = connection.createProcess(t, id + "_pkg", id);
			// Two accounts are joined by ";", and the amounts use comma decimals: 1,50 + 2,25
			// should give suma 3.75. nazwa, adres and suma start unset.
			process.set_process_context(t, Map.of("konta", "201 Reklama;202 Promocja", "dokumentacja", "-", "nip", "123-456-78-90",
					"kwoty", "1,50;2,25"));
			process.start(t);
			Map<?, ?> context = process.process_context(t);
			t.commit();
			return context;
		} finally {
			Shark.getInstance().unlockProcesses(t);
			t.release();
		}
	}

	@Test
	void theExcelToolsFillTheProcessFromTheWorkbookAndAMissingWorkbookLeavesTheirOutputs() throws Exception {
		Path workbook = Files.createTempFile(RUN, ".xlsx");
		try (XSSFWorkbook xlsx = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(workbook.toFile())) {
			Sheet accounts = xlsx.createSheet("konta");
			// Account 201 needs umowa and faktura, and 202 needs umowa and protokol. Row 203 is
			// not among the process's accounts, so zdjecia must not appear and umowa must appear
			// only once.
			String[][] accountRows = { { "NR KONTA", "WYMAGANA DOKUMENTACJA" }, { "201", "umowa" }, { "201", "faktura" },
					{ "202", "umowa" }, { "202", "protokol" }, { "203", "zdjecia" } };
			// Only the first client's NIP matches the process's nip, so its name and its address
			// are expected. The address is formed as ULICA, a newline, then KOD POCZT and Miasto:
			// "Polna 1\n00-001 Warszawa".
			String[][] addressRows = { { "NAZWA KLIENTA", "KOD POCZT", "Miasto", "ULICA", "NIP", "NUM_NIP" },
					{ "Sklep Pod Lipa", "00-001", "Warszawa", "Polna 1", "123-456-78-90", "1234567890" },
					{ "Inny", "30-001", "Krakow", "Dluga 2", "999", "999" } };
			fill(accounts, accountRows);
			fill(xlsx.createSheet("Adresy"), addressRows);
			xlsx.write(out);
		}
		Map<?, ?> filled = runTools(workbook.toString());
		// each document once, whichever account names it
		List<String> documents = Arrays.asList(((String) filled.get("dokumentacja")).split(", "));
		assertEquals(3, documents.size());
		assertEquals(java.util.Set.of("umowa", "faktura", "protokol"), java.util.Set.copyOf(documents));
		assertEquals("Sklep Pod Lipa", filled.get("nazwa"));
		assertEquals("Polna 1\n00-001 Warszawa", filled.get("adres"));
		assertEquals("123-456-78-90", filled.get("nip"));
		assertEquals(3.75, ((Number) filled.get("suma")).doubleValue());

		// With a workbook path that does not exist, the outputs keep their starting values.
		Map<?, ?> missing = runTools(workbook + ".none");
		assertEquals("-", missing.get("dokumentacja"));
		assertEquals("123-456-78-90", missing.get("nip"));
	}

	@Test
	void theInvoiceToolFillsTheInvoiceFromItsIndexRowAndTheListsFromTheWorkbooksOfTheWorkingDirectory() throws Exception {
		Path folder = Files.createTempDirectory(RUN);
		// In each list, the first entry is the file name and the rest become the sheet's rows. The
		// header cell (Firma, Kontrahent) is in row 0, and the expected "Alfa\nBeta" shows that it
		// is skipped.
		for (String[] list : new String[][] { { "Firmy", "Firma", "Alfa", "Beta" }, { "Kontrahenci", "Kontrahent", "Gamma" } }) {
			try (HSSFWorkbook xls = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(folder.resolve(list[0] + ".xls").toFile())) {
				String[][] rows = new String[list.length - 1][];
				for (int i = 1; i < list.length; i++) {
					rows[i - 1] = new String[] { list[i] };
				}
				fill(xls.createSheet("Arkusz1"), rows);
				xls.write(out);
			}
		}
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		// The index table is created if absent, and one row keyed by RUN is added; the process
		// later passes RUN as dokument.
		jdbc.execute("create table if not exists pm_idx_lm_rej (id_dokumentu varchar(50), nr_faktury varchar(50), nip varchar(50),"
				+ " kwota_netto varchar(50), data_wystawienia_faktury varchar(50), dostawca varchar(50), nr_dostawcy varchar(50))");
		jdbc.update("insert into pm_idx_lm_rej values (?, 'FV/1', '111', '100.00', '2026-01-02', 'Dostawca A', 'D1')", RUN);

		String id = RUN + "lm";
		// There are twelve OUT fields after one IN field, dokument, so modes has 13 entries in the
		// order of the actual parameters.
		String[] outputs = { "nr", "nip", "netto", "data", "firmy", "sklepy", "mpk", "konta", "projekty", "kontrahenci", "dostawca", "nr_dostawcy" };
		StringBuilder fields = new StringBuilder(field("dokument", "STRING"));
		StringBuilder actuals = new StringBuilder("<ActualParameter>dokument</ActualParameter>");
		String[] modes = new String[outputs.length + 1];
		modes[0] = "IN";
		for (int i = 0; i < outputs.length; i++) {
			fields.append(field(outputs[i], "STRING"));
			actuals.append("<ActualParameter>" + outputs[i] + "</ActualParameter>");
			modes[i + 1] = "OUT";
		}
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + id + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + id + "' Name='faktura'><DataFields>" + fields + "</DataFields><Applications>"
				+ application(GetLMInvoiceData.class, modes) + "</Applications><Activities>"
				+ tool("dane", "GetLMInvoiceData", "", actuals.toString())
				+ "<Activity Id='koniec' Name='koniec'><Implementation><No/></Implementation></Activity></Activities><Transitions>"
				+ "<Transition Id='t1' From='dane' To='koniec'/></Transitions></WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		// The trailing slash makes the folder usable as a prefix for the workbook file names. The
		// finally block resets the property to an empty string.
		Shark.getInstance().getProperties().setProperty("WorkingDirectory", folder + "/");
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection connection = Shark.getInstance().getSharkConnection();
			connection.connect(t, "admin", "", "", "");
			WfProcess process = connection.createProcess(t, id + "_pkg", id);
			process.set_process_context(t, Map.of("dokument", RUN));
			process.start(t);
			Map<?, ?> filled = process.process_context(t);
			t.commit();
			assertEquals("FV/1", filled.get("nr"));
			assertEquals("2026-01-02", filled.get("data"));
			assertEquals("D1", filled.get("nr_dostawcy"));
			assertEquals("Alfa\nBeta", filled.get("firmy"));
			assertEquals("Gamma", filled.get("kontrahenci"));
			// a workbook that the folder lacks gives an empty list
			assertEquals("", filled.get("sklepy"));
		} finally {
			Shark.getInstance().getProperties().setProperty("WorkingDirectory", "");
			Shark.getInstance().unlockProcesses(t);
			t.release();
			// The index row is removed even when an assertion fails, and the created table stays
			// in place.
			jdbc.update("delete from pm_idx_lm_rej where id_dokumentu = ?", RUN);
		}
	}

	/**
	 * Writes each string into its own cell, with rows[r][c] going to row r, column c, starting at
	 * row 0 and column 0.
	 */
	private static void fill(Sheet sheet, String[][] rows) {
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
	}
}
