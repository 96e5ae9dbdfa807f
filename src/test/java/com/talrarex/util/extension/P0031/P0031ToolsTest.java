package com.talrarex.util.extension.P0031;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.ScheduledTasks;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DeviceDao;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DirectoryDao;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The P0031 tools that read the program's structure (its finders) run on the start's root context,
 * loaded by class name as the engine's Java class tool agent loads them.
 */
@SuppressWarnings("deprecation")
class P0031ToolsTest {

	private static XmlWebApplicationContext root;
	private static JdbcTemplate jdbc;
	private static String lastProcessId;
	private static final String RUN = String.valueOf(System.nanoTime() % 100000000);

	@BeforeAll
	static void start() throws Exception {
		root = new XmlWebApplicationContext() {
			@Override
			public Resource[] getResources(String locationPattern) throws IOException {
				return Arrays.stream(super.getResources(locationPattern))
						.filter(resource -> !resource.toString().contains("test-classes")).toArray(Resource[]::new);
			}
		};
		root.setServletContext(new MockServletContext("file:src/main/webapp"));
		root.setConfigLocation("/WEB-INF/applicationContext.xml");
		root.refresh();
		jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		SimpleNamingContextBuilder naming = new SimpleNamingContextBuilder();
		naming.bind("java:comp/env/PlusWorkflowResource", root.getBean(DataSource.class));
		naming.activate();
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	@Test
	void creditRequestOfAnEmployeeWithoutSuperiorsStopsWithACommentOnTheProcess() {
		jdbc.update("delete from pm_comments where processid = 'p28_kredyt'");
		AppParameter company = new AppParameter("spolka", "");
		AppParameter superiors = new AppParameter("przelozony", "x");
		AppParameter status = new AppParameter("status", "");
		new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.P0031.kredyt.P0031PreprocessData", "execute",
				new Object[] { new AppParameter("idPracownika", "zl_nikt28"), company, superiors, new AppParameter("procId", "p28_kredyt"),
						new AppParameter("actId", "a28"), status },
				new Class<?>[] { AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class });
		assertEquals(List.of("ZŁ", "", "Błąd uniemożliwiający kontynuowanie"), List.of(company.the_value, superiors.the_value, status.the_value));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = 'p28_kredyt' and comment ="
				+ " 'Brak zdefiniowanego przełożonego dla użytkownika zl_nikt28 w spółce ZŁ.'", Integer.class));
	}

	@Test
	void scheduledTaskAddsEveryUserOutsideTheEmployeesGroupToTheNamedGroup() throws Exception {
		UserGroupAdministration groups = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		groups.createUser("Pracownik", "t28_pracownik", "", "Jan", "Nowak", "");
		groups.createUser(null, "t28_gosc", "", "Ewa", "Nowak", "");
		groups.createGroup("t28_grupa", "t28");
		ScheduledTasksTable task = new ScheduledTasksTable("t28-" + System.nanoTime(), "", false, P0031SchedulerTask.class.getName(),
				"addAllUserToGroup", new Date(), null, null, false, 1L, true, null);
		task.setPeriodUnit(PeriodUnit.HOURS);
		task.setPlanMode(PlanMode.PERIODIC);
		task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, String.class.getName(), "t28_grupa", 1));
		ScheduledTasksTableDAO.save(task);
		ScheduledTasks.executeScheduledTaskMethod(task.getId());
		for (int i = 0; i < 100 && !groups.doesUserBelongToGroup("t28_grupa", "t28_gosc"); i++) {
			Thread.sleep(100);
		}
		ScheduledTasksTableDAO.delete(task.getId());
		assertTrue(groups.doesUserBelongToGroup("t28_grupa", "t28_gosc"));
		assertFalse(groups.doesUserBelongToGroup("t28_grupa", "t28_pracownik"));
	}

	@Test
	void creditRequestSentToIfsIsMarkedAcceptedInItsProcess() {
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.kredyt.P0031SendDataToIfs.class, Map.of("status", "Złożony", "dzialanie", ""),
				"transaction", "processId", "activityId");
		assertEquals(List.of("Wniosek przyjęty", "zaakceptowany"), List.of(context.get("status"), context.get("dzialanie")));
	}

	@Test
	void delegationSettlementTakesTheCompanyAndNameOfTheApplicant() throws Exception {
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser(null, "zl_t28del", "", "Jan", "Kowalski", "");
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.RozliczenieDelegacji.pobranieDanychDotRozliczenia.class,
				Map.of("idSkladajacego", "zl_t28del", "spolka", "", "idpracd", "", "nazwiskod", "", "stanowiskod", "x"),
				"processId", "activityId", "transaction");
		assertEquals(List.of("ZŁ", "zl_t28del", "Jan Kowalski", ""),
				List.of(context.get("spolka"), context.get("idpracd"), context.get("nazwiskod"), context.get("stanowiskod")));
	}

	@Test
	void incomingMailForwardedToAChosenPersonGoesToThatPersonOnly() {
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.inoutMail.P0031InMailSendToIfs.class,
				Map.of("odbiorcaPocztyDzial", "S28-K", "odbiorcaPocztyOsobaId", "ewa", "osobyOdbierajace", "", "dzialanie", "przekaz"),
				"transaction", "processId", "activityId");
		assertEquals(List.of("ewa", "ok"), List.of(context.get("osobyOdbierajace"), context.get("dzialanie")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void employeesInvoicesChooserListsThePostedUnsettledInvoicesOfTheCompanyWithTheirAmountInPln() {
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			User user = new User("zl_f" + RUN, "secret");
			user.setNumber("N" + RUN);
			root.getBean(UserDao.class).save(user);
		});
		long posted = invoice(Map.of("Kod pracownika", "N" + RUN, "Faktura zaksięgowana", "Tak", "Faktura rozliczona", "Nie", "Spółka", "ZL",
				"Waluta", "PLN", "Kwota brutto", "100.5", "Nr faktury", "F/" + RUN));
		invoice(Map.of("Kod pracownika", "N" + RUN, "Faktura zaksięgowana", "Tak", "Faktura rozliczona", "Tak", "Spółka", "ZL", "Waluta", "PLN"));
		List<Map<String, String>> rows = invoices("zl_f" + RUN);
		assertEquals(1, rows.size());
		assertEquals(List.of(String.valueOf(posted), "F/" + RUN, "1.0", "100.5"),
				List.of(rows.get(0).get("t3docid"), rows.get(0).get("Nr_faktury"), rows.get(0).get("Kurs"), rows.get(0).get("Kwota_w_PLN")));
		// a user without an employee number has no invoices
		assertTrue(invoices("zl_nikt" + RUN).isEmpty());
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> invoices(String user) {
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(
				"com.talrarex.util.extension.P0031.RozliczenieDelegacji.DATA_CHOOSER_fakturyPracownika", "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", new HashMap<>(Map.of("idpracd", user, "spolka", "ZL", "dataksie", "2026-01-15")), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	@Test
	void boxRegistrationPutsTheBoxIntoTheInvoicesOfTheBarcodeRangeAndTheirArchiveDocuments() {
		jdbc.execute("create table if not exists pm_idx_zlom_fak (processid varchar(255), kodkreskowy varchar(255), pudlo varchar(255))");
		jdbc.update("insert into processes (id, objectid, version, state) values (?, ?, 0, 1000007)", "p28box" + RUN, Long.valueOf(RUN));
		jdbc.update("insert into activities (id, objectid, version, processid, activitydefinitionid, state) values (?, ?, 0, ?, 'a', 1000007)",
				"a28box" + RUN, Long.valueOf(RUN), "p28box" + RUN);
		jdbc.update("insert into pm_idx_zlom_fak (processid, kodkreskowy) values (?, ?)", "p28box" + RUN, RUN);
		long document = invoice(Map.of("Kod kreskowy", RUN));
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.archRejPudel.P0031BoxRegistration.class,
				Map.of("poczatkowy_nr_barcode", RUN, "koncowy_nr_barcode", RUN, "nr_pudelka", "B" + RUN, "rodzaj_dokumentow", "Faktury", "dzialanie", ""),
				"transaction", "processId", "activityId");
		assertEquals("ok", context.get("dzialanie"));
		assertEquals("B" + RUN, jdbc.queryForObject("select pudlo from pm_idx_zlom_fak where processid = ?", String.class, "p28box" + RUN));
		assertEquals("B" + RUN, indexValue(document, "Pudło"));
		// without the kind of documents the tool stops and says so in a comment on its process
		run(com.talrarex.util.extension.P0031.archRejPudel.P0031BoxRegistration.class, Map.of("nr_pudelka", "B" + RUN), "transaction", "processId",
				"activityId");
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ? and comment like 'Podczas%'", Integer.class,
				lastProcessId));
	}

	@Test
	void delegationSettlementWithoutItsDataIsNotSentToIfsAndSaysWhyOnTheProcess() {
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.RozliczenieDelegacji.przeslanieDanychDoIfs.class,
				Map.of("akcja", "", "status", "Złożony"), "processId", "activityId", "akcja", "transaction", "status");
		assertEquals(List.of("blad", "Złożony"), List.of(context.get("akcja"), context.get("status")));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	@SuppressWarnings("unchecked")
	void sendersCompanyChooserGivesEachCompanyOfTheSendersPositionsWithHisDepartmentsThere() {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			User user = new User("zl_s" + RUN);
			session.save(user);
			OrganizationalUnit company = new OrganizationalUnit();
			company.setName("Spolka");
			company.setSymbol("C" + RUN);
			session.save(company);
			for (String department : List.of("K", "H")) {
				OrganizationalUnit unit = new OrganizationalUnit();
				unit.setName(department);
				unit.setSymbol("C" + RUN + "-" + department);
				unit.setHigherOrganizationalUnit(company);
				session.save(unit);
				Position position = new Position(RUN + department, RUN + department);
				position.setUser(user);
				position.setOrganizationalUnit(unit);
				session.save(position);
			}
		});
		List<Map<String, String>> rows = senderCompanies("zl_s" + RUN);
		assertEquals(1, rows.size());
		assertEquals("C" + RUN, rows.get(0).get("spolka"));
		assertEquals(List.of("C" + RUN + "-H", "C" + RUN + "-K"), Arrays.stream(rows.get(0).get("dzialy").split(";")).sorted().toList());
		assertTrue(senderCompanies("zl_nikt" + RUN).isEmpty());
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> senderCompanies(String user) {
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.P0031.inoutMail.P0031DataChooserSpolka",
				"getDataChooserResult", new Object[] { 0, 20, "", "ASC", new HashMap<>(Map.of("nadawca_poczty_osoba_login", user)), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	@Test
	void outgoingLetterGetsTheNextIdOfItsCompanyAndKeepsAnIdItHas() {
		String process = "t28out" + RUN;
		// the office's workers are the holders of the role pwKancelaria of the process (here nobody)
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			session.save(new Role(process + "_pkg", process, "pwKancelaria"));
			session.save(new Role(process + "b_pkg", process + "b", "pwKancelaria"));
		});
		Map<String, Object> context = run(process, com.talrarex.util.extension.P0031.inoutMail.P0031OutMailSendToIFS.class,
				Map.of("spolka", "ZL", "id_poczty", "", "dotyczy", "Umowa", "dzialanie", ""), "transaction", "activityId", "processId");
		assertEquals("ok", context.get("dzialanie"));
		String id = (String) context.get("id_poczty");
		assertTrue(id.matches("ZL\\d{10}"), id);
		context = run(process + "b", com.talrarex.util.extension.P0031.inoutMail.P0031OutMailSendToIFS.class,
				Map.of("spolka", "ZL", "id_poczty", "ZL7", "dotyczy", "Umowa", "dzialanie", ""), "transaction", "activityId", "processId");
		assertEquals(List.of("ZL7", "ok"), List.of(context.get("id_poczty"), context.get("dzialanie")));
	}

	@Test
	void paymentPlanThatIfsCannotTakeLeavesTheInvoiceWithTheErrorOnItsProcess() {
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.ProcesObieguFaktur.PrzeslaniePlanuPlatnosciDoIFS.class,
				Map.of("nrfak", "f/1", "spolka", "ZL", "ifs_load_id", "7", "t2datplat", "2026-02-01", "t2kwota", "100", "t2zautory", "Autoryzowane",
						"dostawca", "D28", "waluta", "PLN", "idfak", "FZ", "akcja", ""),
				"processId", "activityId", "transaction", "akcja");
		assertEquals("blad", context.get("akcja"));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ? and comment like 'Zapis wiersza planu%'", Integer.class,
				lastProcessId));
	}

	/** The mail templates of the class "Szablony powiadomień" (in its directory) and a local SMTP server that the program's mail settings name. */
	private static GreenMail notifications() throws Exception {
		Path directory = Path.of(Tools.GetFullDirPath(String.valueOf(documentClass("Szablony powiadomień", List.of()))));
		Files.createDirectories(directory);
		for (String template : List.of("rozliczenieZalDelOdrzucenie", "kredytAkceptacja", "zamZakupuPowiadomienieEnd", "wniosekUrlOdrzucenie")) {
			Files.writeString(directory.resolve(template + ".htm"), "<p>" + template + ": @status@</p>");
		}
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		Properties settings = Shark.getInstance().getProperties();
		settings.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
		settings.setProperty("DefaultMailMessageHandler.User", "workflow");
		settings.setProperty("DefaultMailMessageHandler.UserPassword", "");
		settings.setProperty("DefaultMailMessageHandler.SMTPAuth", "false");
		settings.setProperty("DefaultMailMessageHandler.Email", "workflow@localhost");
		return smtp;
	}

	private static List<String> mails(GreenMail smtp, int count) throws Exception {
		assertTrue(smtp.waitForIncomingEmail(5000, count));
		List<String> mails = new java.util.ArrayList<>();
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			mails.add(mail.getAllRecipients()[0] + " " + ((String) mail.getContent()).trim());
		}
		return mails;
	}

	@Test
	void rejectedDelegationSettlementIsMailedToTheRequesterAndTheEmployeeFromItsTemplate() throws Exception {
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser(null, "zl_o" + RUN, "", "Anna", "Lis", "anna@example.com");
		GreenMail smtp = notifications();
		try {
			Map<String, Object> context = run(com.talrarex.util.extension.P0031.RozliczenieDelegacji.odrzucWniosek.class,
					Map.of("wnioskujacy", "jan@example.com", "idpracd", "zl_o" + RUN, "status", "Złożony"), "transaction", "processId", "activityId");
			assertEquals("Wniosek odrzucony", context.get("status"));
			assertEquals(List.of("jan@example.com <p>rozliczenieZalDelOdrzucenie: Złożony</p>",
					"anna@example.com <p>rozliczenieZalDelOdrzucenie: Złożony</p>"), mails(smtp, 2));
		} finally {
			smtp.stop();
		}
	}

	@Test
	void creditDecisionAndLeaveRequestOutcomeAreMailedAndAMissingRecipientSendsThePurchaseOrderToProblem() throws Exception {
		GreenMail smtp = notifications();
		try {
			assertEquals("ok", run(com.talrarex.util.extension.P0031.kredyt.P0031SendNotifications.class,
					Map.of("idPracownika", "ewa@example.com", "dzialanie", "potwierdz", "status", "Przyjęty", "pracownikWindykacji", "",
							"kierownikWindykacji", ""), "transaction", "processId", "activityId")
					.get("dzialanie"));
			assertEquals("ok", run(com.talrarex.util.extension.P0031.wniosekUrl.P0031SendMails.class,
					Map.of("idSkladajacego", "ola@example.com", "idPracownika", "ola@example.com", "status", "Odrzucony", "rodzajWniosku", "",
							"dzialanie", ""), "transaction", "processId", "activityId").get("dzialanie"));
			assertEquals(List.of("ewa@example.com <p>kredytAkceptacja: Przyjęty</p>",
					"ola@example.com <p>wniosekUrlOdrzucenie: Odrzucony</p>"), mails(smtp, 2));
			// a user that the system does not know has no address
			assertEquals("PROBLEM", run(com.talrarex.util.extension.P0031.zamZakupu.P0031SendEmailNotification.class,
					Map.of("sporzadzil", "zl_nikt" + RUN, "dzialanie", ""), "transaction", "processId", "activityId").get("dzialanie"));
			assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
			// a document e-mail without the document's id is not sent, and the process says so
			run(com.talrarex.util.extension.P0031.archDokWew.P0031SendingEmail.class, Map.of("email", "ola@example.com", "docIds", ""),
					"processId", "activityId", "email", "docIds");
			assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
		} finally {
			smtp.stop();
		}
	}

	/** The archive class "Faktury zakupu" (its indexes as the tools name them) and a document of it with the values; its file's id. */
	private static long invoice(Map<String, String> values) {
		long classId = documentClass("Faktury zakupu", List.of("Kod pracownika", "Faktura zaksięgowana", "Faktura rozliczona", "Spółka", "Dostawca",
				"Nazwa dostawcy", "Data faktury", "Kwota brutto", "Waluta", "Nr faktury", "Kod kreskowy", "Pudło"));
		long fileId = jdbc.queryForObject("insert into pm_files (id, filename, docclassid) values (nextval('pm_files_id_seq'), 'f.pdf', ?) returning id",
				Long.class, classId);
		String columns = "fileid";
		String marks = "?";
		List<Object> arguments = new java.util.ArrayList<>(List.of(fileId));
		for (Map.Entry<String, String> value : values.entrySet()) {
			columns += ", idx000" + indexId(classId, value.getKey());
			marks += ", ?";
			arguments.add(value.getValue());
		}
		jdbc.update("insert into pm_idx000" + classId + " (" + columns + ") values (" + marks + ")", arguments.toArray());
		return fileId;
	}

	/** The archive class of the name, in a directory on disk, with text indexes of the names (made where missing); its id. */
	private static long documentClass(String name, List<String> indexes) {
		return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> {
			DocumentClass documentClass = ServiceFactory.getDocumentClassService().getDocumentClass(name);
			if (documentClass == null) {
				try {
					Device device = new Device();
					device.setDeviceName("dev-t28-" + RUN + name.length());
					device.setDevicePath(Files.createTempDirectory("archive").toString() + "/");
					device.setDeviceSize(1000L);
					device.setDeviceFreeSpace(1000L);
					root.getBean(DeviceDao.class).save(device);
					Directory directory = new Directory();
					directory.setDirectoryName("dir-t28-" + RUN + name.length());
					directory.setDirectorySize(100L);
					directory.setDirectoryThreshold(90L);
					directory.setDevice(device);
					root.getBean(ArchiveStorageService.class).createDirectory(directory);
					root.getBean(DirectoryDao.class).save(directory);
					documentClass = new DocumentClass();
					documentClass.setName(name);
					documentClass.setDirectory(directory);
					ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			List<String> names = jdbc.queryForList("select name from pm_docclass_index where docclassid = ?", String.class, documentClass.getId());
			for (String index : indexes) {
				if (!names.contains(index)) {
					ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(),
							DocumentClassIndex.builder().name(index).type(IndexType.STRING).build());
				}
			}
			return documentClass.getId();
		});
	}

	private static long indexId(long classId, String name) {
		return jdbc.queryForObject("select id from pm_docclass_index where docclassid = ? and name = ?", Long.class, classId, name);
	}

	private static String indexValue(long fileId, String name) {
		long classId = jdbc.queryForObject("select docclassid from pm_files where id = ?", Long.class, fileId);
		return jdbc.queryForObject("select idx000" + indexId(classId, name) + " from pm_idx000" + classId + " where fileid = ?", String.class, fileId);
	}

	/**
	 * Runs the tool as the first activity of a process whose fields hold the given values, through the
	 * engine's Java class tool agent with the transaction, process and activity in the tool's order (a parameter that names a field
	 * is INOUT), and gives the context after it.
	 */
	private static Map<String, Object> run(Class<?> tool, Map<String, Object> variables, String... engineValues) {
		return run("t28" + System.nanoTime() % 100000000, tool, variables, engineValues);
	}

	/** As run, in a process of the given definition id (its package is the id with "_pkg"). */
	private static Map<String, Object> run(String process, Class<?> tool, Map<String, Object> variables, String... engineValues) {
		String fields = "";
		for (String name : variables.keySet()) {
			fields += "<DataField Id='" + name + "' Name='" + name + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		}
		String formals = "";
		String actuals = "";
		for (String name : engineValues) {
			formals += "<FormalParameter Id='" + name + "' Mode='" + (variables.containsKey(name) ? "INOUT" : "IN") + "'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>";
			actuals += "<ActualParameter>" + name + "</ActualParameter>";
		}
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='p0031'><DataFields>" + fields + "</DataFields>"
				+ "<Applications><Application Id='tool' Name='tool'><FormalParameters>" + formals + "</FormalParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='run' Name='run'><Implementation>"
				+ "<Tool Id='tool' Type='APPLICATION'><ActualParameters>" + actuals + "</ActualParameters><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='AppClassName' Value='" + tool.getName() + "'/></ExtendedAttributes></Tool>"
				+ "</Implementation></Activity><Activity Id='check' Name='check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='run' To='check'/></Transitions></WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(process + "_pkg");
		definition.setProcessDefId(process);
		definition.setCreator("admin");
		definition.setVariables(new HashMap<>(variables));
		String processId = ServiceFactory.getProcessService().createProcess(definition);
		lastProcessId = processId;
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}
}
