package com.talrarex.util.extension.P0031;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.valdador.pwfl.workflow.WorkflowTestContext.fields;
import static com.valdador.pwfl.workflow.WorkflowTestContext.startProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.toolProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.upload;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.ScheduledTasks;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.archive.ArchiveTestContext;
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
import org.h2.jdbcx.JdbcDataSource;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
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
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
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

	private static List<Map<String, String>> invoices(String user) {
		return choose("RozliczenieDelegacji.DATA_CHOOSER_fakturyPracownika", Map.of("idpracd", user, "spolka", "ZL", "dataksie", "2026-01-15"));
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

	private static List<Map<String, String>> senderCompanies(String user) {
		return choose("inoutMail.P0031DataChooserSpolka", Map.of("nadawca_poczty_osoba_login", user));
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

	@Test
	void savedFormGivesTheUsersActivityAndItsProcessTheStoredValuesOfItsVariableSet() throws Exception {
		String process = "t28form" + RUN;
		Map<String, Object> variables = Map.of("kwota", 0.0, "opis", "");
		upload(process + "_pkg", "<WorkflowProcess Id='" + process + "' Name='p0031'><DataFields>" + fields(variables) + "</DataFields>"
				+ "<Participants><Participant Id='nikt' Name='nikt'><ParticipantType Type='ROLE'/></Participant></Participants>"
				+ "<Activities><Activity Id='formularz' Name='formularz'><Implementation><No/></Implementation><Performer>nikt</Performer>"
				+ "</Activity></Activities></WorkflowProcess>");
		String processId = startProcess(process, variables);
		String activityId = jdbc.queryForObject("select id from activities where processid = ?", String.class, processId);
		jdbc.update("insert into pm_variable_set (activityid, processid, variableid, variablevalue) values (?, ?, 'kwota', '1 234,5'), (?, ?, 'opis', 'Faktura')",
				activityId, processId, activityId, processId);
		// without a signed-in user nothing is saved
		assertTrue(saveForm(processId, activityId, null).contains("ok"));
		assertEquals("", ServiceFactory.getProcessService().getProcessContext(processId).get("opis"));
		// the role that nobody holds gives the activity to the default user
		assertTrue(saveForm(processId, activityId, "admin").contains("ok"));
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		assertEquals(List.of(1234.5, "Faktura"), List.of(context.get("kwota"), context.get("opis")));
	}

	private static String saveForm(String processId, String activityId, String user) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031SaveProcessVariable");
		request.setParameter("ActivityId", activityId);
		request.setParameter("ProccessId", processId);
		request.setParameter("kwota", "1");
		request.setParameter("opis", "x");
		request.setParameter("spoza", "y");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("username", user);
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new com.talrarex.servlet.extension.P0031SaveProcessVariable().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void accountantsChooserOffersAllOfTheListFirstThenEachAccountantByNameAndTheArchiveChooserItsArchives() throws Exception {
		UserGroupAdministration users = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		users.createUser(null, "zl_k1" + RUN, "", "Jan", "Nowak", "");
		users.createUser(null, "zl_k2" + RUN, "", "Ewa", "Lis", "");
		String list = "zl_k1" + RUN + ";zl_k2" + RUN;
		List<Map<String, String>> rows = choose("RozliczenieDelegacji.DATA_CHOOSER_ListaKsiegowych", Map.of("listaKsiegowych", list));
		assertEquals(List.of(list, "zl_k1" + RUN, "zl_k2" + RUN), rows.stream().map(row -> row.get("Login")).toList());
		assertEquals(List.of("*", "Nowak Jan", "Lis Ewa"), rows.stream().map(row -> row.get("NazwiskoImie")).toList());
		// without a list there is nobody to choose
		assertTrue(choose("RozliczenieDelegacji.DATA_CHOOSER_ListaKsiegowych", Map.of()).isEmpty());
		jdbc.update("insert into pm_cust_zlomrex_archiwa (idarchiwum, lokalizacja, lokal) values (?, 'Katowice', 'Magazyn 2')", "A" + RUN);
		assertTrue(choose("archRejPudel.P0031DataChooserArchiwum", Map.of())
				.contains(Map.of("id_archiwum", "A" + RUN, "lokalizacja", "Katowice", "lokal", "Magazyn 2")));
	}

	/** The rows of the P0031 data chooser (by its class name under the P0031 package) for the criteria, as a form's field asks for them. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> choose(String chooser, Map<String, String> criteria) {
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.P0031." + chooser,
				"getDataChooserResult", new Object[] { 0, 20, "", "ASC", new HashMap<>(criteria), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	@Test
	void incomingLetterTakesTheCompanyOfItsSubmitterAndTheNextIncomingNumber() {
		String process = "t28in" + RUN;
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(
				new Role(process + "_pkg", process, "ppKancelaria")));
		Map<String, Object> context = run(process, com.talrarex.util.extension.P0031.inoutMail.P0031InMailPreprocessData.class,
				Map.of("idSkladajacego", "zl_jan", "spolka", "", "id_poczty", "", "assignment", "x"), "idSkladajacego", "spolka", "id_poczty",
				"assignment", "processId");
		assertEquals(List.of("ZŁ", ""), List.of(context.get("spolka"), context.get("assignment")));
		assertTrue(((String) context.get("id_poczty")).matches("1\\d{10}"), (String) context.get("id_poczty"));
	}

	@Test
	void advanceRequestRegisteredInIfsBeforeTakesItsVoucherWithoutASecondExport() {
		jdbc.update("insert into pm_cust_wnioski_zal_del (id_wniosku, typ_pk, nr_pk) values (?, 'PK', '77')", "W" + RUN);
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.wnioskiZalDel.P0031PaymentRegistration.class,
				Map.of("idWniosku", "W" + RUN, "typPk", "", "nrPk", "", "dzialanie", "", "status", ""), "transaction", "processId", "activityId");
		assertEquals(List.of("PK", "77", "UDANY EKSPORT", "Gotowy do rozliczenia"),
				List.of(context.get("typPk"), context.get("nrPk"), context.get("dzialanie"), context.get("status")));
	}

	@Test
	void creditRequestTakesTheAcceptorsOfItsCompanyFromTheProcessRolesAndTheAcceptorChooserOffersThemByName() {
		String process = "t28wind" + RUN;
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			User user = new User("zl_w" + RUN);
			user.setFirstName("Adam");
			user.setLastName("Wrona");
			session.save(user);
			OrganizationalUnit company = new OrganizationalUnit();
			company.setSymbol("W" + RUN);
			session.save(company);
			OrganizationalUnit unit = new OrganizationalUnit();
			unit.setSymbol("W" + RUN + "-F");
			unit.setHigherOrganizationalUnit(company);
			session.save(unit);
			Position position = new Position("W" + RUN, "W" + RUN);
			position.setUser(user);
			position.setOrganizationalUnit(unit);
			for (String role : List.of("kkWindykacja", "kkKierownikWindyk", "kkAkceptWstepnie", "kkAkceptOstatecznie", "kkZarzadHoldingu", "kkOpinFin")) {
				Role held = new Role(process + "_pkg", process, role);
				session.save(held);
				if (role.equals("kkAkceptWstepnie")) {
					position.getRoles().add(held);
				}
			}
			session.save(position);
		});
		Map<String, Object> context = run(process, com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator.class,
				Map.of("spolka", "W" + RUN, "pracownikWindykacji", "", "windykator", "x", "osobaAkceptujacaWstepnie", "", "oldAssignmentWste", ""),
				"transaction", "processId", "activityId");
		assertEquals(List.of("", "zl_w" + RUN), List.of(context.get("windykator"), context.get("osobaAkceptujacaWstepnie")));
		String activity = jdbc.queryForObject("select id from activities where processid = ? and activitydefinitionid = 'check'", String.class,
				lastProcessId);
		assertEquals(List.of(Map.of("akceptujacyWstepnie", "zl_w" + RUN, "daneAkceptujacyWstepnie", "Adam Wrona")),
				choose("kredyt.P0031DataChooserAkceptujacyWstepnie", Map.of("clientProcessId", lastProcessId, "clientActivityId", activity)));
		// a process without the credit roles gets a comment and no acceptors
		run(com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator.class, Map.of("spolka", "W" + RUN, "pracownikWindykacji", ""),
				"transaction", "processId", "activityId");
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void boxPreparationGivesTheNextBoxNumberAndTheCompanyOfTheRegisteringPerson() {
		String process = "t28pud" + RUN;
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(
				new Role(process + "_pkg", process, "arArchiwum")));
		Map<String, Object> context = run(process, com.talrarex.util.extension.P0031.archRejPudel.P0031PreprocessData.class,
				Map.of("rejestrujacy_pudlo", "wl_jan", "nr_pudelka", "", "spolka", "", "osobyArchiwum", "x"), "transaction", "processId", "activityId");
		assertEquals(List.of("WŁ", ""), List.of(context.get("spolka"), context.get("osobyArchiwum")));
		assertTrue(((String) context.get("nr_pudelka")).matches("2\\d{8}"), (String) context.get("nr_pudelka"));
		// without the archive role of the process the box gets no number and the process a comment
		context = run(com.talrarex.util.extension.P0031.archRejPudel.P0031PreprocessData.class,
				Map.of("rejestrujacy_pudlo", "wl_jan", "nr_pudelka", ""), "transaction", "processId", "activityId");
		assertEquals("", context.get("nr_pudelka"));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void purchaseOrderTakesItsDataAndTheAcceptorsOfEachStepKnownToTheSystemFromIfs() throws Exception {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			for (String login : List.of("zl_a", "zl_b", "zl_c")) {
				User user = new User(login + RUN);
				user.setLastName(login);
				session.save(user);
			}
		});
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zamZakupu', 'Pełne dane zamówienia', ?), ('zamZakupu',"
				+ " 'Ścieżka akceptacji', ?) on conflict (query_group, name) do update set query = excluded.query",
				"select 'D28' as DOSTAWCA, 'Huta' as NAZWADOSTAWCY, '100.5' as WARTOSC, 'PLN' as WALUTA, KOD as KODUZYTKOWNIKA, 'ZL' as SPOLKA,"
						+ " 'K' as UMIEJSCOWIENIE from ZZ28 where NR = '@numerZZ@' and KROK = 3",
				"select KROK, KOD as UZYTKOWNIK from ZZ28 where NR = '@orderNumber@' order by KROK");
		JdbcDataSource ifs = new JdbcDataSource();
		ifs.setURL("jdbc:h2:mem:ifs28tools;MODE=Oracle;DB_CLOSE_DELAY=-1");
		new JdbcTemplate(ifs).execute("create table ZZ28 (NR varchar(20), KROK int, KOD varchar(20))");
		new JdbcTemplate(ifs).update("insert into ZZ28 values ('Z1', 1, ?), ('Z1', 1, ?), ('Z1', 2, 'NIKT'), ('Z1', 3, ?)",
				("zl_a" + RUN).toUpperCase(), "zl_b" + RUN, "zl_c" + RUN);
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/IFSResource", ifs);
		Map<String, Object> context;
		try {
			context = run(com.talrarex.util.extension.P0031.zamZakupu.P0031GetAcceptancePath.class,
					Map.of("nrZZ", "Z1", "sporzadzil", "", "osobyAkceptujace", "", "status", ""), "transaction", "processId", "activityId");
			assertEquals(List.of("zl_c" + RUN, "zl_a" + RUN + ";zl_b" + RUN + ",zl_c" + RUN, "Zatwierdzanie"),
					List.of(context.get("sporzadzil"), context.get("osobyAkceptujace"), context.get("status")));
			// an order that IFS does not know stops the process with a comment
			context = run(com.talrarex.util.extension.P0031.zamZakupu.P0031GetAcceptancePath.class, Map.of("nrZZ", "Z2", "status", ""),
					"transaction", "processId", "activityId");
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
		assertEquals("Błąd przesyłu danych", context.get("status"));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void creditAcceptedByAPreliminaryAcceptorWithoutOwnRightsGoesToFinalAcceptanceAndOneOverTheLimitToTheHolding() {
		assertEquals("akceptacja ostateczna", run(com.talrarex.util.extension.P0031.kredyt.P0031CheckRightsAndPath.class,
				Map.of("akceptacjaWstepna", "Tak", "akceptacjaOstateczna", "Nie", "samodzielnaAkceptacja", "Nie", "dzialanie", ""), "transaction",
				"processId", "activityId").get("dzialanie"));
		assertEquals("akceptacja holding", run(com.talrarex.util.extension.P0031.kredyt.P0031CheckRightsAndPath.class,
				Map.of("akceptacjaWstepna", "Tak", "akceptacjaOstateczna", "Tak", "akceptowanyLimit", 500.0, "wartoscUbezpieczenia", 100.0,
						"limit_spolka", 300L, "dzialanie", ""), "transaction", "processId", "activityId").get("dzialanie"));
		// without the preliminary decision the tool stops with a comment
		assertEquals("", run(com.talrarex.util.extension.P0031.kredyt.P0031CheckRightsAndPath.class, Map.of("dzialanie", ""), "transaction",
				"processId", "activityId").get("dzialanie"));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void creditAttachmentsServletNamesTheRequiredDocumentsThatTheTaskLacks() throws Exception {
		documentClass("Załączniki kredytów kupieckich", List.of("Typ dokumentu"));
		run(com.talrarex.util.extension.P0031.kredyt.P0031CheckRightsAndPath.class, Map.of("dzialanie", ""), "transaction", "processId", "activityId");
		String activity = jdbc.queryForObject("select id from activities where processid = ? and activitydefinitionid = 'check'", String.class,
				lastProcessId);
		assertTrue(attachments(lastProcessId, activity, "Umowa,KRS").contains(">Umowa, KRS<"));
		// nothing required
		assertTrue(attachments(lastProcessId, activity, "").contains(">OK<"));
	}

	private static String attachments(String processId, String activityId, String documents) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031SearchingArchive");
		request.setParameters(Map.of("param", processId, "param1", activityId, "param2", documents));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new com.talrarex.servlet.extension.P0031.kredyt.P0031SearchingArchive().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void delegationRequestAcceptedByItsLastAcceptorIsReadyForSettlement() {
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.wnioskiZalDel.P0031ChooseAcceptingPerson.class,
				Map.of("iloscDokonanychAkceptacji", 1L, "iloscWymaganychAkceptacji", 2L, "osobyAkceptujace", "przełożony,zarząd", "rodzajWniosku",
						"Delegacja", "dzialanie", "ZATWIERDZ", "status", ""), "transaction", "processId", "activityId");
		assertEquals(List.of(2L, "Gotowy do rozliczenia", "EMAIL"),
				List.of(context.get("iloscDokonanychAkceptacji"), context.get("status"), context.get("dzialanie")));
		// without the counts of acceptances the tool stops with a comment
		run(com.talrarex.util.extension.P0031.wnioskiZalDel.P0031ChooseAcceptingPerson.class, Map.of("dzialanie", "ZATWIERDZ"), "transaction",
				"processId", "activityId");
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void recipientChooserOffersTheHoldersOfTheDepartmentsPositionsAndConsultantChooserTheUsersWithAPositionByName() {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			for (String login : List.of("zl_r", "zl_q")) {
				User user = new User(login + RUN);
				user.setFirstName("Jan");
				user.setLastName("Kos" + RUN);
				session.save(user);
			}
			OrganizationalUnit unit = new OrganizationalUnit();
			unit.setSymbol("R" + RUN);
			session.save(unit);
			Position position = new Position("R" + RUN, "R" + RUN);
			position.setOrganizationalUnit(unit);
			session.save(position);
		});
		jdbc.update("insert into pm_userposition values (?, (select cast(id as varchar) from pm_positions where positionsymbol = ?))", "zl_r" + RUN,
				"R" + RUN);
		assertEquals(List.of(Map.of("odbiorca", "zl_r" + RUN, "daneOdbiorcy", "Jan Kos" + RUN)),
				choose("inoutMail.P0031DataChooserOdbiorca", Map.of("spolka", "ZL", "odbiorcaPocztyDzial", "R" + RUN)));
		// without a department the chooser asks for one
		assertEquals("Wybierz dział", choose("inoutMail.P0031DataChooserOdbiorca", Map.of("odbiorcaPocztyDzial", "")).get(0).get("daneOdbiorcy"));
		assertEquals(List.of(Map.of("Login", "zl_r" + RUN, "NazwiskoImie", "Kos" + RUN + " Jan")),
				choose("zamZakupu.P0031DataChooserKonsultant", Map.of("adresatZapytania", "kos" + RUN)));
	}

	@Test
	void purchaseOrderReleasedInIfsBeforeIsApprovedWithoutASecondExportAndCannotBeRejected() {
		jdbc.update("insert into pm_cust_zamowienia_zakupow (nr_zamowienia, status) values (?, 'Released.')", "Z" + RUN);
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.zamZakupu.P0031SendDataToIfs.class,
				Map.of("nrZZ", "Z" + RUN, "dzialanie", "AKCEPTUJ", "status", ""), "transaction", "processId", "activityId");
		assertEquals(List.of("Zatwierdzone", "UDANY EKSPORT"), List.of(context.get("status"), context.get("dzialanie")));
		context = run(com.talrarex.util.extension.P0031.zamZakupu.P0031SendDataToIfs.class,
				Map.of("nrZZ", "Z" + RUN, "dzialanie", "ODRZUC", "status", ""), "transaction", "processId", "activityId");
		assertEquals(List.of("Błąd przesyłu danych", "NIEUDANY EKSPORT"), List.of(context.get("status"), context.get("dzialanie")));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void archivedInvoiceTakesTheContractorsAddressesAndItsAmountFromIfsAndOneWithoutAnAmountSaysSo() throws Exception {
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('archDokWew', 'Kwota faktury', ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query", "select KWOTA from FV28 where NR = '@NrDokumentu@'");
		JdbcDataSource ifs = new JdbcDataSource();
		ifs.setURL("jdbc:h2:mem:ifs28arch;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
		new JdbcTemplate(ifs).execute("create table PARTY_TYPE_ID_PROPERTY (IDENTITY varchar(20), COMPANY varchar(20), CODE varchar(20), VALUE varchar(40));"
				+ " create table FV28 (NR varchar(20), KWOTA varchar(20));"
				+ " insert into PARTY_TYPE_ID_PROPERTY values ('K1', 'ZL', 'FV_MAIL', 'a@example.com'), ('K1', 'ZL', 'FV_MAIL2', 'b@example.com'),"
				+ " ('K1', 'ZL', 'WZ_MAIL', 'c@example.com'); insert into FV28 values ('F/1', '123.45')");
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/IFSResource", ifs);
		try {
			Map<String, Object> context = run(com.talrarex.util.extension.P0031.archDokWew.P0031Archivisation.class,
					Map.of("nrDokumentu", "F/1", "rodzajDokumentu", "FV", "idSpolki", "ZL", "nrKontrahenta", "K1", "email", "", "wartosc", "",
							"dzialanie", ""), "transaction", "processId", "activityId");
			assertEquals(List.of("a@example.com,b@example.com", "123.45", "EMAIL"),
					List.of(context.get("email"), context.get("wartosc"), context.get("dzialanie")));
			// an invoice of a contractor without addresses and without an amount in IFS
			context = run(com.talrarex.util.extension.P0031.archDokWew.P0031Archivisation.class,
					Map.of("nrDokumentu", "F/2", "rodzajDokumentu", "FV", "idSpolki", "ZL", "nrKontrahenta", "K2", "email", "", "dzialanie", ""),
					"transaction", "processId", "activityId");
			assertEquals("KONIEC", context.get("dzialanie"));
			assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ? and comment like 'Brak kwoty%'", Integer.class,
					lastProcessId));
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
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
					Directory directory = ArchiveTestContext.directory(root, "t28-" + RUN + name.length());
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
	 * is INOUT; a Double or Long value makes a FLOAT or INTEGER field), and gives the context after it.
	 */
	private static Map<String, Object> run(Class<?> tool, Map<String, Object> variables, String... engineValues) {
		return run("t28" + System.nanoTime() % 100000000, tool, variables, engineValues);
	}

	/** As run, in a process of the given definition id (its package is the id with "_pkg"). */
	private static Map<String, Object> run(String process, Class<?> tool, Map<String, Object> variables, String... engineValues) {
		String[] parameters = new String[engineValues.length];
		for (int i = 0; i < engineValues.length; i++) {
			parameters[i] = engineValues[i] + (variables.containsKey(engineValues[i]) ? " INOUT" : "");
		}
		upload(process + "_pkg", toolProcess(process, fields(variables), tool.getName(), parameters));
		String processId = startProcess(process, variables);
		lastProcessId = processId;
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}
}
