/*
 * Checks the invoice-flow tool classes by running each in a tool process built by toolProcess,
 * which names the Java class and the parameters passed to it, and started with startProcess.
 * start() saves a user, builds a department table from AcceptancePath_Department.VCOLUMNS and
 * binds two JNDI names: the root data source and an in-memory H2 database in Oracle mode loaded
 * from a classpath script. Tests then read the process context, comments in pm_comments, mail
 * caught by a local GreenMail server, or rows in the H2 database. Two tests instead run a document
 * class action script and a scheduled planned task. Tests that change shared engine properties or
 * config tables undo those changes in finally blocks.
 */
package com.talrarex.util.extension.procesfaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.valdador.pwfl.workflow.WorkflowTestContext.fields;
import static com.valdador.pwfl.workflow.WorkflowTestContext.startProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.toolProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.upload;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.extension.plannedtasks.PlannedTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.user.UserGroup;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.talrarex.util.extension.procesfaktur.docclassscripts.CopyInvoiceAttachment;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import com.talrarex.util.extension.procesfaktur.automatictasks.BookingInterface;
import com.talrarex.util.extension.procesfaktur.automatictasks.GetSubstantivePersons;
import com.talrarex.util.extension.procesfaktur.automatictasks.SendReinvoicingOrInvestmentInfo;
import com.talrarex.util.extension.procesfaktur.automatictasks.VerifyInvoiceData;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.talrarex.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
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
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The invoice flows' tools, run by the engine's Java class tool agent as a tool activity names it: the substantive
 * persons of the invoice's department, over the company's acceptance paths (a virtual table), the reinvoicing info, the
 * booking in IFS (007_com) and P0039's preprocessing of an invoice (008_com).
 */
class InvoiceFlowToolsTest {

	/**
	 * System.nanoTime() modulo 100000000 gives at most eight digits; PROCESS and LOGIN are
	 * computed separately, so their suffixes may differ.
	 */
	private static final String PROCESS = "h26tool" + System.nanoTime() % 100000000;
	private static final String LOGIN = "h26sp" + System.nanoTime() % 100000000;
	private static XmlWebApplicationContext root;
	/**
	 * Kept in a field so the booking test can read EXT_INV_HEAD directly.
	 */
	private static JdbcDataSource ifs;

	@BeforeAll
	static void start() throws Exception {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class))
				.executeWithoutResult(status -> root.getBean(UserDao.class).save(new User(LOGIN, "secret")));
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		// Dropped and recreated each run so the columns always match VCOLUMNS.
		jdbc.execute("drop table if exists pf_sciezki_akceptacji_h26t");
		// Joins the column names with " varchar(100), " and appends the last type. For example,
		// columns [a, b] give "(a varchar(100), b varchar(100))".
		jdbc.execute("create table pf_sciezki_akceptacji_h26t (" + String.join(" varchar(100), ",
				com.talrarex.util.extension.procesfaktur.datachoosers.AcceptancePath_Department.VCOLUMNS) + " varchar(100))");
		// Department IT lists LOGIN, a login with no user, and a trailing empty entry; only LOGIN
		// is expected back.
		jdbc.update("insert into pf_sciezki_akceptacji_h26t (sciezka_akceptacjidzial, osoba_merytoryczna_login) values ('IT', ?)",
				LOGIN + ";h26-nobody;");
		// Tool parameters processId, activityId and transaction are passed in this order.
		upload(PROCESS + "_pkg", toolProcess(PROCESS, fields("symbol_spolki", "sciezka_akceptacjidzial", "osoba_merytoryczna_logi", "osoba_merytoryczna"),
				GetSubstantivePersons.class.getName(), "processId", "activityId", "transaction"));
		// the IFS session of the booking and the verification opens on this
		ifs = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
		// NON_KEYWORDS=VALUE lets VALUE serve as an identifier in the schema script run by INIT.
		ifs.setURL("jdbc:h2:mem:ifsapp;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:schema/ifs/ifs.sql'");
		// A new empty naming context is activated once, so both names must be bound here before
		// any tool runs.
		SimpleNamingContextBuilder naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		naming.bind("java:comp/env/PlusWorkflowResource", root.getBean(DataSource.class));
		naming.bind("java:comp/env/IFSResource", ifs);
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	@Test
	void theSubstantivePersonsAreTheDepartmentsKnownUsersAndTheChosenOneIsCleared() {
		// The tool runs inside startProcess: "old" and an empty login list go in.
		String processId = startProcess(PROCESS, Map.of("symbol_spolki", "h26t", "sciezka_akceptacjidzial", "IT", "osoba_merytoryczna", "old",
				"osoba_merytoryczna_logi", ""));
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		// "LOGIN;h26-nobody;" comes back as LOGIN alone, and the chosen person is cleared.
		assertEquals(LOGIN, context.get("osoba_merytoryczna_logi"));
		assertEquals("", context.get("osoba_merytoryczna"));
	}

	@Test
	void theReinvoicingInfoGoesByMailToTheCompanysAddressesAndTheInvoiceGoesToTheEnd() throws Exception {
		// Suffixes on PROCESS give each test its own package and process id.
		String run = PROCESS + "ri";
		upload(run + "_pkg", toolProcess(run, fields("Action", "refaktura", "nr_wlasny_dokumentu", "nazwa_dostawcy", "symbol_spolki", "wym_n_koryg_rej",
				"wym_n_koryg_os_meryt", "wym_n_koryg_akc_pod", "wym_n_koryg_akc_do_ks", "wym_n_koryg_ksieg"), SendReinvoicingOrInvestmentInfo.class.getName(),
				"processId", "activityId", "transaction"));
		// the mail template and the virtual table of the addresses responsible for reinvoicing, per company
		Path template = Files.createTempFile("refaktura", ".html");
		// @...@ placeholders are filled from process variables, and @link@ with the
		// process-history address ending in the process id, as asserted below.
		Files.write(template, "<p>Refaktura @nr_wlasny_dokumentu@ od @nazwa_dostawcy@ @link@</p>".getBytes(StandardCharsets.UTF_8));
		DocumentTemplateTable templateRow = new DocumentTemplateTable();
		templateRow.setTemplateName(SendReinvoicingOrInvestmentInfo.REINVOICING_INFO_TEMPLATE_NAME);
		templateRow.setTemplatePath(template.toString());
		// The saved row's id is kept so the finally block can delete exactly this template.
		Serializable templateId = new TransactionTemplate(root.getBean(PlatformTransactionManager.class))
				.execute(status -> root.getBean(SessionFactory.class).getCurrentSession().save(templateRow));
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		String table = SendReinvoicingOrInvestmentInfo.REINVOICING_INFO_TABLE;
		// "if not exists" allows an earlier run to have created the table; this run's rows are
		// deleted in finally.
		jdbc.execute("create table if not exists " + table + " (symbol_spolki varchar(100), adres_email varchar(200))");
		// Two companies: run's address must receive the mail, and run+"x"'s address must not.
		jdbc.update("insert into " + table + " (symbol_spolki, adres_email) values (?, ?), (?, ?)", run, run + "@example.com", run + "x", "other@example.com");
		// A dynamic port avoids clashes; the engine's SMTP port property is pointed at it and
		// removed again in finally.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		Properties settings = Shark.getInstance().getProperties();
		settings.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
		try {
			Map<String, Object> variables = new HashMap<>(Map.of("Action", "informacja_o_refakturze", "refaktura", "Nie",
					"nr_wlasny_dokumentu", "FV/26/1", "nazwa_dostawcy", "Huta", "symbol_spolki", run));
			// Adds the five correction flags as "Nie" to the mutable map.
			for (String note : new String[] { "wym_n_koryg_rej", "wym_n_koryg_os_meryt", "wym_n_koryg_akc_pod", "wym_n_koryg_akc_do_ks", "wym_n_koryg_ksieg" }) {
				variables.put(note, "Nie");
			}
			String processId = startProcess(run, variables);
			// Waits up to 5000 ms for one message.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(List.of(run + "@example.com"), Arrays.stream(mail.getAllRecipients()).map(Object::toString).toList());
			assertEquals(SendReinvoicingOrInvestmentInfo.REINVOICING_INFO_EMAIL_SUBJECT, mail.getSubject());
			assertTrue(GreenMailUtil.getBody(mail).contains("Refaktura FV/26/1 od Huta http://localhost:8080/ShowProcessHistory.do?ProcessId=" + processId),
					GreenMailUtil.getBody(mail));
			Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
			// The tool moves Action to the end route and flips refaktura from "Nie" to "Tak".
			assertEquals(List.of("koniec_procesu", "Tak"), List.of(context.get("Action"), context.get("refaktura")));
		} finally {
			settings.remove("DefaultMailMessageHandler.SMTPPortNo");
			smtp.stop();
			jdbc.update("delete from " + table + " where symbol_spolki in (?, ?)", run, run + "x");
			new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> root.getBean(SessionFactory.class)
					.getCurrentSession().createQuery("delete from DocumentTemplateTable where id = :id").setParameter("id", templateId).executeUpdate());
		}
	}
	@Test
	void aBookingWithoutTheInvoicesScanGoesBackForCorrectionWithAComment() throws Exception {
		// the session on IFS opens; the invoice's head data that goes to IFS needs the link of the activity's document of
		// the class "Faktury", which this activity lacks
		String run = PROCESS + "bk";
		// fields(variables) declares one field per key. No document is attached to the activity,
		// so the booking cannot build its head data.
		Map<String, Object> variables = Map.of("Action", "ksiegowanie", "symbol_spolki", "05", "id_dostawcy", "D1", "nr_wlasny_dokumentu", "FV/1",
				"seria_faktury", "FZ");
		upload(run + "_pkg", toolProcess(run, fields(variables), BookingInterface.class.getName(), "processId", "activityId", "transaction"));
		String processId = startProcess(run, variables);
		// Action switches to the correction route, and exactly one comment, the generic booking
		// error, is left for this process.
		assertEquals("poprawa_bledu_ksiegowego", ServiceFactory.getProcessService().getProcessContext(processId).get("Action"));
		assertEquals(List.of("Wystąpił błąd podczas księgowania. Skontaktuj się z administratorem w celu rozwiązania problemu."),
				new JdbcTemplate(root.getBean(DataSource.class)).queryForList("select comment from pm_comments where processid = ?", String.class, processId));
	}
	@Test
	void theBookingAfterAManualActivityFindsTheInvoicesScanThereAndBooksItInIfs() throws Exception {
		// the engine hands the documents of the accepted activity "check" on to the booking's activity "run" that follows it
		String run = PROCESS + "bs";
		// nr_pk and status start empty and are filled by the booking; a HashMap is used because
		// the five correction flags are added below.
		Map<String, Object> variables = new HashMap<>(Map.of("Action", "ksiegowanie", "symbol_spolki", "05", "id_dostawcy", "D1",
				"nr_wlasny_dokumentu", run, "seria_faktury", "FZ", "nr_pk", "", "status", "", "waluta", "PLN", "rodzaj_faktury", "Krajowa"));
		for (String note : List.of("wym_n_koryg_rej", "wym_n_koryg_os_meryt", "wym_n_koryg_akc_pod", "wym_n_koryg_akc_do_ks", "wym_n_koryg_ksieg")) {
			variables.put(note, "Nie");
		}
		upload(run + "_pkg", toolProcess(run, fields(variables), BookingInterface.class.getName(), "processId", "activityId", "transaction")
				.replace("From='run' To='check'", "From='check' To='run'"));
		String processId = startProcess(run, variables);
		// "Faktury" may already exist from an earlier test or run, so it is created only when
		// missing.
		if (ServiceFactory.getDocumentClassService().getDocumentClass("Faktury") == null) {
			DocumentClass invoices = new DocumentClass();
			invoices.setName("Faktury");
			new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
				try {
					invoices.setDirectory(ArchiveTestContext.directory(root, run));
					ServiceFactory.getDocumentClassService().createDocumentClass(invoices);
				} catch (Exception e) {
					// An unchecked exception makes TransactionTemplate roll back and fails the
					// test.
					throw new IllegalStateException(e);
				}
			});
		}
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(ServiceFactory.getDocumentClassService().getDocumentClass("Faktury").getId());
		definition.setFileName("skan.pdf");
		definition.setInputStream(new ByteArrayInputStream("%PDF skan".getBytes(StandardCharsets.UTF_8)));
		definition.setUserName("admin");
		WfDocument scan = root.getBean(DocumentService.class).addDocument(definition);
		// The first opened activity is "check" because of the reversed transition.
		String check = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
		root.getBean(DocumentService.class).attachDocumentToProcess(scan, "admin", processId, check);
		AcceptationDefinition acceptation = new AcceptationDefinition(processId, check, "admin", "accept", new HashMap<>());
		acceptation.setIgnoreOwnerShip(true);
		// Accepting "check" with ownership ignored moves the process on to the booking tool, which
		// sees the attached scan.
		ServiceFactory.getActivityService().acceptActivity(acceptation);
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		// The context is the failure message, showing every variable if the booking did not
		// finish.
		assertEquals(List.of("koniec_procesu", "Zaksięgowana"), List.of(context.get("Action"), context.get("status")), context.toString());
		// The row is found by the nr_pk the tool filled and by run, the invoice's own number.
		String link = new JdbcTemplate(ifs).queryForObject("select INVOICE_URL from EXT_INV_HEAD where VOUCHER_NO = ? and INVOICE_NO = ?", String.class,
				context.get("nr_pk"), run);
		// The expected link ends in the Base64 form of the stored file's id.
		assertEquals("http://localhost:8080/ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(scan.getFile().getId())), link);
	}
	@Test
	void p0039sInvoiceGetsItsBusinessUnitByTheBarcodesLetterAndAFailureLeavesAComment() throws Exception {
		String run = PROCESS + "p39";
		// Here the class is given by name and the parameter order is transaction, processId,
		// activityId.
		upload(run + "_pkg", toolProcess(run, fields("nr_barcode", "id_maila", "id_dokumentu", "dzialanie", "jednostka_gospodarcza"),
				"com.talrarex.util.extension.P0039.faktury.P0039PreprocessData", "transaction", "processId", "activityId"));
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		// The upsert keeps one row for code Q across runs.
		jdbc.update("insert into pm_cust_jednostka_gospodarcza (kod, nazwa) values ('Q', 'Zaklad Q') on conflict (kod) do update set nazwa = excluded.nazwa");
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(startProcess(run, Map.of("nr_barcode", "FQ0001", "id_maila", "",
				"id_dokumentu", "F-1")));
		// "FQ0001" yields "NIEZNANE", the unit "Zaklad Q" from the letter Q, and the barcode
		// unchanged.
		assertEquals(List.of("NIEZNANE", "Zaklad Q", "FQ0001"), List.of(context.get("dzialanie"), context.get("jednostka_gospodarcza"), context.get("nr_barcode")));
		// a barcode too short for its unit's letter: the tool fails, the engine stops and the activity keeps the error as a comment
		String failures = "select count(*) from pm_comments where comment like 'Podczas wykonywania zadania automatycznego%'";
		// Counts matching comments globally, because the failing start returns no process id to
		// filter on.
		int before = jdbc.queryForObject(failures, Integer.class);
		// "F" has no unit letter after the first character, so the start throws and exactly one
		// new failure comment appears.
		assertThrows(RuntimeException.class, () -> startProcess(run, Map.of("nr_barcode", "F", "id_maila", "")));
		assertEquals(before + 1, jdbc.queryForObject(failures, Integer.class));
	}
	@Test
	void aReverifiedInvoiceWithAnEmptyRequiredVariableGoesBackToRegistrationWithItsName() throws Exception {
		// on re-verification the company's data is kept; the account is blank, so IFS is not asked before the check of
		// the required variables, which names the empty currency (by its id: this process is not the invoices' "proces_faktur")
		String run = PROCESS + "vd";
		Map<String, Object> variables = new HashMap<>(Map.of("Action", "przekaz_do_opisu_merytorycznego", "gr_dostawcow", "PK",
				"nr_kodu_kreskowego", "05" + run, "typ_dokumentu", "Papierowa", "symbol_spolki", "05", "id_dostawcy", "D1", "nr_wlasny_dokumentu", "FV/1",
				"seria_faktury", "FZ", "sciezka_akceptacjidzial", "IT", "data_sprzedazy", "2026-12-01"));
		// A HashMap is needed because Map.of above already holds ten pairs.
		variables.put("wym_n_koryg_rej", "Nie");
		// waluta, status, typ_faktury and nr_rachunku_dostawcy are declared with no value, so
		// waluta starts empty.
		upload(run + "_pkg", toolProcess(run, fields(variables) + fields("waluta", "status", "typ_faktury", "nr_rachunku_dostawcy"),
				VerifyInvoiceData.class.getName(), "processId", "activityId", "transaction"));
		String processId = startProcess(run, variables);
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		// Action goes back to registration, status is set to "W rejestracji" and the type to
		// "Krajowa".
		assertEquals(List.of("uzupelnienie_danych_lub_rejestracja", "W rejestracji", "Krajowa"),
				List.of(context.get("Action"), context.get("status"), context.get("typ_faktury")));
		assertEquals(List.of("Zmienna: < waluta > jest pusta. Sprawdzenie warunków jest niemożliwe."),
				new JdbcTemplate(root.getBean(DataSource.class)).queryForList("select comment from pm_comments where processid = ?", String.class, processId));
	}
	@Test
	void anEmailedInvoicesFileGetsTheYearsNumberAsItsNameAndACopyInItsAddresssFolder() throws Exception {
		// the document class action runs the script by its class name on a new document of the archive
		String run = PROCESS + "ca";
		// The folder path is stored with a trailing "/" below.
		Path folder = Files.createTempDirectory("efaktury");
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		jdbc.execute("create table if not exists pf_efaktura_konfiguracja_katalogow (adres_email varchar(200), sciezka_do_katalogu_sieciowego varchar(500),"
				+ " symbol_spolki varchar(20))");
		// Maps run's address to the folder for company '05'; the row is deleted in finally.
		jdbc.update("insert into pf_efaktura_konfiguracja_katalogow values (?, ?, '05')", run + "@example.com", folder + "/");
		DocumentClass documentClass = new DocumentClass();
		// The class, its directory and its two string indexes are created in one transaction, so a
		// failure rolls back all of them.
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			try {
				Directory directory = ArchiveTestContext.directory(root, run);
				documentClass.setName(run);
				documentClass.setDirectory(directory);
				ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
				for (String index : new String[] { "Adres email odbiorcy", CopyInvoiceAttachment.DOCUMENT_ID_INDEX_NAME }) {
					ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(),
							DocumentClassIndex.builder().name(index).type(IndexType.STRING).orderId(1L).build());
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		DocumentClassAction action = new DocumentClassAction();
		action.setName("copy-" + run);
		action.setEventType(DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
		action.setHandlerType(DocumentHandlerTypes.RUN_SCRIPT);
		// The action's value is the script class's name, run on NEW_DOCUMENT_IN_ARCHIVE.
		action.setValue(CopyInvoiceAttachment.class.getName());
		ServiceFactory.getDocumentClassService().addActionToDocumentClass(documentClass.getId(), action);
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(documentClass.getId());
		definition.setFileName("faktura.pdf");
		definition.setInputStream(new ByteArrayInputStream("%PDF faktura".getBytes(StandardCharsets.UTF_8)));
		definition.setUserName("admin");
		// Reloads the class with its indexes to find the address index's id, then sets run's
		// address as its value.
		definition.getIndexes().put(ServiceFactory.getDocumentClassService().getDocumentClass(run, new String[] { "indexes" }).getIndexes().stream()
				.filter(index -> index.getName().equals("Adres email odbiorcy")).findFirst().get().getId(), run + "@example.com");
		WfDocument document = root.getBean(DocumentService.class).addDocument(definition);
		try {
			// The archive actions are fired explicitly for the new document.
			ServiceFactory.getDocumentClassActionService().executeArchiveActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
			String name = (String) root.getBean(DocumentService.class).getDocument(document.getFile().getId())
					.getIndexValue(CopyInvoiceAttachment.DOCUMENT_ID_INDEX_NAME);
			// Example of a passing name: "FE_" + current year + "_" + digits + ".pdf".
			assertTrue(name.matches("FE_" + java.time.Year.now() + "_\\d+\\.pdf"), name);
			// the configured folder is a Windows share: the name is joined to it with a backslash
			assertEquals("%PDF faktura", Files.readString(folder.resolve("\\" + name)));
		} finally {
			// Only the config row is removed; the class, the document and the copied file remain.
			jdbc.update("delete from pf_efaktura_konfiguracja_katalogow where adres_email = ?", run + "@example.com");
		}
	}

	@Test
	void plannedTaskAddsTheListedUsersToTheGroupThroughItsScheduledTaskRowAndNoneToAGroupThatIsNot() throws Exception {
		String group = "h26g" + System.nanoTime() % 100000000;
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			root.getBean(UserDao.class).save(new User(group + "a", "secret"));
			root.getBean(UserDao.class).save(new User(group + "b", "secret"));
			root.getBean(SessionFactory.class).getCurrentSession().save(new UserGroup(group));
		});
		// Runs PlannedTask.addUsersToGroup as a periodic task repeating every one day.
		ScheduledTasksTable task = new ScheduledTasksTable(group, "", false, PlannedTask.class.getName(), "addUsersToGroup", new Date(), null,
				null, false, 1L, true, null);
		task.setPeriodUnit(PeriodUnit.DAYS);
		task.setPlanMode(PlanMode.PERIODIC);
		task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, String.class.getName(), group, 1));
		// Parameter 2 lists two users with an empty entry between them and a trailing ";"; the
		// assertions show the empty name is not added.
		task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, String.class.getName(), group + "a;;" + group + "b;", 2));
		ScheduledTasksTableDAO.save(task);
		try {
			// Runs the task now, then waits up to 20 seconds; TaskNotExecutingException means it
			// already finished.
			ScheduledTasksManager.getInstance().getExecutor().executeTask(task.getId(), 5, TimeUnit.SECONDS);
			try {
				ScheduledTasksManager.getInstance().getExecutor().awaitCompletion(task.getId(), 20, TimeUnit.SECONDS);
			} catch (TaskNotExecutingException ended) {
				// it ended before the wait began
			}
			UserGroupAdministration groups = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			assertEquals(List.of(true, true, false), List.of(groups.doesUserBelongToGroup(group, group + "a"),
					groups.doesUserBelongToGroup(group, group + "b"), groups.doesUserBelongToGroup(group, "")));
		} finally {
			// The task row is deleted even when the assertions fail.
			ScheduledTasksTableDAO.delete(task.getId());
		}
		// a group that is not: nothing is added, nothing thrown
		PlannedTask.addUsersToGroup(group + "x", group + "a");
		assertEquals(false, Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesGroupExist(group + "x"));
	}
}
