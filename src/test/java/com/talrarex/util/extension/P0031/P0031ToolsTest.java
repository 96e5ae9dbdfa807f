/*
 * Integration tests that run the P0031 workflow tools, data choosers, servlets, scheduled tasks
 * and one GWT RPC method against the program's Spring root context, its database and the Shark
 * engine. Each tool runs through run(), which uploads a one-activity process that calls it, starts
 * that process and returns the process context. run() also stores the new process id in
 * lastProcessId, and the assertions read it right afterwards to count that process's comments.
 * Archive fixtures come from documentClass, invoice, indexId and indexValue. External systems are
 * in-memory H2 databases bound under java:comp/env/IFSResource, plus a GreenMail SMTP server.
 * start() must run before any of this, because it creates the context, the JdbcTemplate and the
 * JNDI builder that every later bind uses.
 */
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
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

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
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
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

	/**
	 * The root application context loaded by start() and closed by stop(). Every bean lookup in
	 * the tests and helpers goes through it.
	 */
	private static XmlWebApplicationContext root;
	/**
	 * Template on the root context's DataSource. Fixture rows are written with it and tool results
	 * are read back directly from the program's tables.
	 */
	private static JdbcTemplate jdbc;
	/**
	 * Id of the process most recently started by run(). Assertions read it straight after a run to
	 * find the comments, status rows or activities of that exact process.
	 */
	private static String lastProcessId;
	/**
	 * Suffix that keeps logins, symbols, invoice numbers and barcodes of one test run apart from
	 * rows left by earlier runs in the same database. The remainder keeps at most eight digits,
	 * which lets it fit inside the ten-digit outgoing-letter id and be parsed as a Long for
	 * objectid columns.
	 */
	private static final String RUN = String.valueOf(System.nanoTime() % 100000000);

	/**
	 * The order here is required: the context must exist before its DataSource can be taken, and
	 * the naming builder must be activated before tools look up their data sources by JNDI name.
	 */
	@BeforeAll
	static void start() throws Exception {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		SimpleNamingContextBuilder naming = new SimpleNamingContextBuilder();
		// Tools look the workflow database up under this JNDI name, so it is bound to the same
		// DataSource that jdbc uses. Rows the tools write are then visible to the test's queries.
		naming.bind("java:comp/env/PlusWorkflowResource", root.getBean(DataSource.class));
		// Activating the builder makes it the source of every new InitialContext. Later,
		// getCurrentContextBuilder().bind adds IFSResource to this same context, and
		// InitialContext().unbind removes it again.
		naming.activate();
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	/**
	 * This tool gets fixed process and activity ids instead of a started process. Its results
	 * therefore come back only through the AppParameter objects it writes into.
	 */
	@Test
	void creditRequestOfAnEmployeeWithoutSuperiorsStopsWithACommentOnTheProcess() {
		// The process id is a fixed literal, so comments from a previous run would remain and the
		// count of exactly one below would fail without this delete.
		jdbc.update("delete from pm_comments where processid = 'p28_kredyt'");
		AppParameter company = new AppParameter("spolka", "");
		AppParameter superiors = new AppParameter("przelozony", "x");
		AppParameter status = new AppParameter("status", "");
		// The tool is loaded by class name and called with six AppParameter arguments, as the
		// engine's class tool agent calls it. company, superiors and status are kept in variables
		// because the tool reports by changing their the_value.
		new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.P0031.kredyt.P0031PreprocessData", "execute",
				new Object[] { new AppParameter("idPracownika", "zl_nikt28"), company, superiors, new AppParameter("procId", "p28_kredyt"),
						new AppParameter("actId", "a28"), status },
				new Class<?>[] { AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class });
		// Expected values: the company code derived from the zl_ login prefix, the superiors
		// parameter cleared from "x", and the error status that stops the request.
		assertEquals(List.of("ZŁ", "", "Błąd uniemożliwiający kontynuowanie"), List.of(company.the_value, superiors.the_value, status.the_value));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = 'p28_kredyt' and comment ="
				+ " 'Brak zdefiniowanego przełożonego dla użytkownika zl_nikt28 w spółce ZŁ.'", Integer.class));
		// a login too short to name a company stops the request too
		status.the_value = "";
		new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.P0031.kredyt.P0031PreprocessData", "execute",
				new Object[] { new AppParameter("idPracownika", "z"), company, superiors, new AppParameter("procId", "p28_kredyt"),
						new AppParameter("actId", "a28"), status },
				new Class<?>[] { AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class, AppParameter.class });
		assertEquals("Błąd uniemożliwiający kontynuowanie", status.the_value);
	}

	/**
	 * Two invoices of the same employee on consecutive days. The date range given to the scheduled
	 * task decides which one it settles.
	 */
	@Test
	void plannedTaskMarksTheEmployeesInvoicesOfTheDaySettled() throws Exception {
		// "h38" + RUN is the employee code and also the first task parameter in settleInvoices, so
		// the task only reaches invoices of this run.
		long day = invoice(Map.of("Kod pracownika", "h38" + RUN, "Data PK", "2026-01-15", "Faktura rozliczona", "Nie"));
		long other = invoice(Map.of("Kod pracownika", "h38" + RUN, "Data PK", "2026-01-16", "Faktura rozliczona", "Nie"));
		settleInvoices(day, "2026-01-15", "2026-01-15");
		assertEquals(List.of("Tak", "Nie"), List.of(indexValue(day, "Faktura rozliczona"), indexValue(other, "Faktura rozliczona")));
		// only an upper date: the invoices up to that day, the day included
		settleInvoices(other, "*", "2026-01-16");
		assertEquals("Tak", indexValue(other, "Faktura rozliczona"));
	}

	/**
	 * Saves a one-off scheduled task that calls changeInvoiceStatus of PlannedTask with four
	 * String parameters: employee code, "*", from and to. It starts the task, waits for the given
	 * invoice to read "Tak", then deletes the task so the scheduler does not keep it.
	 */
	private static void settleInvoices(long invoice, String from, String to) throws Exception {
		ScheduledTasksTable task = new ScheduledTasksTable("h38-" + System.nanoTime(), "", false,
				com.talrarex.util.extension.P0031.ProcesObieguFaktur.plannedTask.PlannedTask.class.getName(), "changeInvoiceStatus", new Date(), null, null,
				false, 1L, true, null);
		task.setPeriodUnit(PeriodUnit.HOURS);
		task.setPlanMode(PlanMode.PERIODIC);
		// Parameter positions come from the list's size before each add, so the four values get
		// positions 1 to 4 in the order employee, "*", from, to.
		for (String value : List.of("h38" + RUN, "*", from, to)) {
			task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, String.class.getName(), value,
					task.getScheduled_tasks_parameters().size() + 1));
		}
		ScheduledTasksTableDAO.save(task);
		// After the start, the loop waits for the index value to change, up to 100 rounds of 100
		// ms (ten seconds). The assertions after settleInvoices therefore see the task's result
		// even if it finishes later. If the value never changes, the loop simply ends and the
		// assertion fails.
		ScheduledTasks.executeScheduledTaskMethod(task.getId());
		for (int i = 0; i < 100 && !"Tak".equals(indexValue(invoice, "Faktura rozliczona")); i++) {
			Thread.sleep(100);
		}
		// Deletion happens whether or not the invoice changed, so a timeout leaves no periodic
		// task behind.
		ScheduledTasksTableDAO.delete(task.getId());
	}

	/**
	 * One user is created in the group "Pracownik" and one with no group. After the task runs,
	 * only the second must belong to t28_grupa.
	 */
	@Test
	void scheduledTaskAddsEveryUserOutsideTheEmployeesGroupToTheNamedGroup() throws Exception {
		UserGroupAdministration groups = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		groups.createUser("Pracownik", "t28_pracownik", "", "Jan", "Nowak", "");
		groups.createUser(null, "t28_gosc", "", "Ewa", "Nowak", "");
		groups.createGroup("t28_grupa", "t28");
		// The task's single String parameter names the target group. The same poll-then-delete
		// pattern as settleInvoices waits up to ten seconds.
		ScheduledTasksTable task = new ScheduledTasksTable("t28-" + System.nanoTime(), "", false, P0031SchedulerTask.class.getName(),
				"addAllUserToGroup", new Date(), null, null, false, 1L, true, null);
		task.setPeriodUnit(PeriodUnit.HOURS);
		task.setPlanMode(PlanMode.PERIODIC);
		task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, String.class.getName(), "t28_grupa", 1));
		ScheduledTasksTableDAO.save(task);
		ScheduledTasks.executeScheduledTaskMethod(task.getId());
		// The wait ends as soon as the groupless user is in the group. The negative check on the
		// other user comes after it, so it sees the final state.
		for (int i = 0; i < 100 && !groups.doesUserBelongToGroup("t28_grupa", "t28_gosc"); i++) {
			Thread.sleep(100);
		}
		ScheduledTasksTableDAO.delete(task.getId());
		assertTrue(groups.doesUserBelongToGroup("t28_grupa", "t28_gosc"));
		assertFalse(groups.doesUserBelongToGroup("t28_grupa", "t28_pracownik"));
	}

	@Test
	void creditRequestSentToIfsIsMarkedAcceptedInItsProcess() {
		// status and dzialanie become INOUT fields because they are keys of the map. The engine
		// values transaction, processId and activityId are passed in that order.
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.kredyt.P0031SendDataToIfs.class, Map.of("status", "Złożony", "dzialanie", ""),
				"transaction", "processId", "activityId");
		assertEquals(List.of("Wniosek przyjęty", "zaakceptowany"), List.of(context.get("status"), context.get("dzialanie")));
	}

	@Test
	void delegationSettlementTakesTheCompanyAndNameOfTheApplicant() throws Exception {
		// Created in Shark's user administration so the tool can find the applicant's first and
		// last name. The expected nazwiskod "Jan Kowalski" is these two joined with a space.
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser(null, "zl_t28del", "", "Jan", "Kowalski", "");
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.RozliczenieDelegacji.pobranieDanychDotRozliczenia.class,
				Map.of("idSkladajacego", "zl_t28del", "spolka", "", "idpracd", "", "nazwiskod", "", "stanowiskod", "x"),
				"processId", "activityId", "transaction");
		// "x" in stanowiskod is replaced by an empty value, showing the tool writes that field
		// even when it has nothing to put in it.
		assertEquals(List.of("ZŁ", "zl_t28del", "Jan Kowalski", ""),
				List.of(context.get("spolka"), context.get("idpracd"), context.get("nazwiskod"), context.get("stanowiskod")));
	}

	@Test
	void incomingMailForwardedToAChosenPersonGoesToThatPersonOnly() {
		// With dzialanie "przekaz", the chosen person's id "ewa" replaces the empty
		// osobyOdbierajace, and the tool answers "ok".
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.inoutMail.P0031InMailSendToIfs.class,
				Map.of("odbiorcaPocztyDzial", "S28-K", "odbiorcaPocztyOsobaId", "ewa", "osobyOdbierajace", "", "dzialanie", "przekaz"),
				"transaction", "processId", "activityId");
		assertEquals(List.of("ewa", "ok"), List.of(context.get("osobyOdbierajace"), context.get("dzialanie")));
	}

	@Test
	void employeesInvoicesChooserListsThePostedUnsettledInvoicesOfTheCompanyWithTheirAmountInPln() {
		// The user is saved in its own committed transaction. The chooser then finds the employee
		// number N + RUN that links the login to the invoices' "Kod pracownika".
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			User user = new User("zl_f" + RUN, "secret");
			user.setNumber("N" + RUN);
			root.getBean(UserDao.class).save(user);
		});
		// This invoice is posted ("Tak") and unsettled ("Nie") in company ZL, so the chooser must
		// list it. Its PLN amount 100.5 at rate 1.0 gives Kwota_w_PLN 100.5.
		long posted = invoice(Map.of("Kod pracownika", "N" + RUN, "Faktura zaksięgowana", "Tak", "Faktura rozliczona", "Nie", "Spółka", "ZL",
				"Waluta", "PLN", "Kwota brutto", "100.5", "Nr faktury", "F/" + RUN));
		// The same employee's invoice already settled ("Tak"). It must not appear, which is why
		// exactly one row is expected.
		invoice(Map.of("Kod pracownika", "N" + RUN, "Faktura zaksięgowana", "Tak", "Faktura rozliczona", "Tak", "Spółka", "ZL", "Waluta", "PLN"));
		List<Map<String, String>> rows = invoices("zl_f" + RUN);
		assertEquals(1, rows.size());
		assertEquals(List.of(String.valueOf(posted), "F/" + RUN, "1.0", "100.5"),
				List.of(rows.get(0).get("t3docid"), rows.get(0).get("Nr_faktury"), rows.get(0).get("Kurs"), rows.get(0).get("Kwota_w_PLN")));
		// a user without an employee number has no invoices
		assertTrue(invoices("zl_nikt" + RUN).isEmpty());
	}

	/**
	 * Fixed criteria: company ZL and a date. Only the login varies between the known user and one
	 * without an employee number.
	 */
	private static List<Map<String, String>> invoices(String user) {
		return choose("RozliczenieDelegacji.DATA_CHOOSER_fakturyPracownika", Map.of("idpracd", user, "spolka", "ZL", "dataksie", "2026-01-15"));
	}

	/**
	 * The box is written in two places: the pm_idx_zlom_fak row of a process whose barcode lies in
	 * the range, and the "Pudło" index of the archive document with that barcode.
	 */
	@Test
	void boxRegistrationPutsTheBoxIntoTheInvoicesOfTheBarcodeRangeAndTheirArchiveDocuments() {
		// invoiceIndexes creates the same table only if absent and adds kodkreskowy and pudlo too.
		// Whichever test runs first, the three columns written here exist.
		jdbc.execute("create table if not exists pm_idx_zlom_fak (processid varchar(255), kodkreskowy varchar(255), pudlo varchar(255))");
		// A process and an activity row inserted directly, so the index row below belongs to an
		// existing process. objectid is RUN parsed as a number; the invoice-handling test uses RUN
		// + 7 to avoid the same value.
		jdbc.update("insert into processes (id, objectid, version, state) values (?, ?, 0, 1000007)", "p28box" + RUN, Long.valueOf(RUN));
		jdbc.update("insert into activities (id, objectid, version, processid, activitydefinitionid, state) values (?, ?, 0, ?, 'a', 1000007)",
				"a28box" + RUN, Long.valueOf(RUN), "p28box" + RUN);
		// The barcode is RUN itself, and the range below is RUN to RUN, so this row and the
		// document created next are the only matches.
		jdbc.update("insert into pm_idx_zlom_fak (processid, kodkreskowy) values (?, ?)", "p28box" + RUN, RUN);
		long document = invoice(Map.of("Kod kreskowy", RUN));
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.archRejPudel.P0031BoxRegistration.class,
				Map.of("poczatkowy_nr_barcode", RUN, "koncowy_nr_barcode", RUN, "nr_pudelka", "B" + RUN, "rodzaj_dokumentow", "Faktury", "dzialanie", ""),
				"transaction", "processId", "activityId");
		assertEquals("ok", context.get("dzialanie"));
		assertEquals("B" + RUN, jdbc.queryForObject("select pudlo from pm_idx_zlom_fak where processid = ?", String.class, "p28box" + RUN));
		assertEquals("B" + RUN, indexValue(document, "Pudło"));
		// a barcode range that is no number fails the search, and the step says so
		assertEquals("error", run(com.talrarex.util.extension.P0031.archRejPudel.P0031BoxRegistration.class, Map.of("poczatkowy_nr_barcode", "x",
				"koncowy_nr_barcode", "x", "nr_pudelka", "B" + RUN, "rodzaj_dokumentow", "Faktury", "dzialanie", ""), "transaction", "processId",
				"activityId").get("dzialanie"));
		// without the kind of documents the tool stops and says so in a comment on its process
		run(com.talrarex.util.extension.P0031.archRejPudel.P0031BoxRegistration.class, Map.of("nr_pudelka", "B" + RUN), "transaction", "processId",
				"activityId");
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ? and comment like 'Podczas%'", Integer.class,
				lastProcessId));
		// an outgoing letter's archive document, whose id holds its number in ten digits, takes the box too
		long letters = documentClass("Korespondencja wychodząca", List.of("Id poczty", "Pudło"));
		long letter = jdbc.queryForObject("insert into pm_files (id, filename, docclassid) values (nextval('pm_files_id_seq'), 'l.pdf', ?) returning id",
				Long.class, letters);
		// String.format pads RUN to ten digits, e.g. RUN 1234567 gives "ZL0001234567". The range
		// "ZL" + RUN unpadded still finds it, which is the case this part checks.
		jdbc.update("insert into pm_idx000" + letters + " (fileid, idx000" + indexId(letters, "Id poczty") + ") values (?, ?)", letter,
				String.format("ZL%010d", Long.valueOf(RUN)));
		run(com.talrarex.util.extension.P0031.archRejPudel.P0031BoxRegistration.class, Map.of("poczatkowy_nr_barcode", "ZL" + RUN,
				"koncowy_nr_barcode", "ZL" + RUN, "nr_pudelka", "B" + RUN, "rodzaj_dokumentow", "Korespondencja wychodząca", "dzialanie", ""),
				"transaction", "processId", "activityId");
		assertEquals("B" + RUN, indexValue(letter, "Pudło"));
	}

	@Test
	void delegationSettlementWithoutItsDataIsNotSentToIfsAndSaysWhyOnTheProcess() {
		// akcja and status are in the map, so they are INOUT. The other names pass the engine's
		// process id, activity id and transaction in the tool's order.
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.RozliczenieDelegacji.przeslanieDanychDoIfs.class,
				Map.of("akcja", "", "status", "Złożony"), "processId", "activityId", "akcja", "transaction", "status");
		// status keeps "Złożony" and akcja becomes "blad", so the request is not moved on when its
		// data is missing.
		assertEquals(List.of("blad", "Złożony"), List.of(context.get("akcja"), context.get("status")));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void domesticDelegationSettlementOverRpcArchivesItsPdfWithTheMappedIndexWritesItsRowsAndMakesNoneWithoutItsTemplate() throws Exception {
		String process = "t28dk" + RUN;
		// Renaming every existing class called "Dokumenty rozliczenia delegacji" to name plus id
		// makes documentClass below create a new class. The document made later can then be found
		// by this class id alone.
		jdbc.update("update pm_docclass set name = name || id where name = 'Dokumenty rozliczenia delegacji'");
		// The same renaming for templates of this name. The first RPC call then finds no template,
		// and the one added later is the only match.
		jdbc.update("update pm_doc_templates set templatename = templatename || id where templatename = 'Rozliczenie delegacji krajowej xml'");
		long classId = documentClass("Dokumenty rozliczenia delegacji", List.of("Numer delegacji"));
		// An archive action on the new class: on newDocument it runs synchronizeIndecies for this
		// process, with actionvalue2 mapping the "Numer delegacji" index id to the variable nrDel.
		// That is why the archived PDF's index equals "DK/" + RUN.
		jdbc.update("insert into actiontable (id, docclassid, actionsource, actiontype, actionvalue, actionvalue2) values"
				+ " (nextval('actiontable_id_seq'), ?, 'newDocument', 'synchronizeIndecies', ?, ?)", classId, process,
				indexId(classId, "Numer delegacji") + "=nrDel");
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			User user = new User("zl_d" + RUN, "secret");
			user.setNumber("ND" + RUN);
			root.getBean(UserDao.class).save(user);
		});
		// HashMap is used because the loop below adds to it. The three set values are the
		// delegation number, the employee login and an advance of -100.
		Map<String, Object> variables = new HashMap<>(Map.of("nrDel", "DK/" + RUN, "idpracd", "zl_d" + RUN, "sumazalpln", "-100"));
		String[] names = ("DocIds t3kwpln t4nieusuwalnywiersz t4pseu t4akonto t4bmpk t4ccode t4dasort t4eobiekt t4fcode t4gcode t4hcode t4iproj"
				+ " t4jhandl t4datawyd t4opiswyd t4kwwal t4waluta t4kurs t4kwpln t2kraj t2miejsceprz t2mwyjazd t2dataod t2godzod t2datado t2godzdo"
				+ " t2iledni t2cel t2srlok t2ilosckm t2iloscnnoc t2iloscnob t2iloscnkol t2iloscdojaz sumawydpln zwrot nrDel idpracd sumazalpln").split(" ");
		// Every name gets an empty value unless already present. This makes all of them process
		// fields, since fields(names) declares each one, while keeping the three values set above.
		for (String name : names) {
			variables.putIfAbsent(name, "");
		}
		// A process with one manual activity (No implementation) performed by a role nobody holds.
		// The started process waits there, and its activity id is read next for the RPC call.
		upload(process + "_pkg", "<WorkflowProcess Id='" + process + "' Name='p0031'><DataFields>" + fields(names) + "</DataFields>"
				+ "<Participants><Participant Id='nikt' Name='nikt'><ParticipantType Type='ROLE'/></Participant></Participants>"
				+ "<Activities><Activity Id='rozliczenie' Name='rozliczenie'><Implementation><No/></Implementation><Performer>nikt</Performer>"
				+ "</Activity></Activities></WorkflowProcess>");
		String processId = startProcess(process, variables);
		String activityId = jdbc.queryForObject("select id from activities where processid = ?", String.class, processId);
		// the accounts of the settlement's rows come from IFS by their pseudo-codes
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zlom_roz_del', 'Tabela wydatki, konta po pseudokodzie', ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query",
				"select 'K400' as CODE_A, 'WYBIERZ' as CODE_J from dual where '@spolka@' = 'ZL' and 'DKR_DIETY' in (@pseudokody@)");
		JdbcDataSource ifs = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive between connections. MODE=Oracle
		// accepts the "from dual" in the query above.
		ifs.setURL("jdbc:h2:mem:ifs28del;MODE=Oracle;DB_CLOSE_DELAY=-1");
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/IFSResource", ifs);
		// Reflection gives the Method object that GWT's RPC class needs. Its parameter types must
		// match the service interface exactly.
		java.lang.reflect.Method method = com.talrarex.gwt.delegacje.client.Service.class.getMethod("stworz_rozliczenia_del_kraj", HashMap.class,
				String[][].class, String[][].class, HashMap.class, HashMap.class, boolean.class);
		// Six arguments: basic data, an empty table, two route legs of 290 and 310 km, the
		// allowance amounts, the process and activity ids with company ZL, and delDoc false. Their
		// sum, 600.0, is the expected t2ilosckm. The Dieta 90.0 becomes sumawydpln, and with the
		// -100 advance it makes the expected zwrot of -10.0.
		Object[] arguments = { new HashMap<>(Map.of("Numer_delegacji", "DK/Łódź/" + RUN, "Data_odjazdu", "2026-01-10", "Data_powrotu", "2026-01-12",
				"Miasto_docelowe", "Warszawa", "Cel_wyjazdu", "Szkolenie", "Sr_lokomocji", "Pojazd prywatny", "Ilosc_niezap_nocleg", "2",
				"Ilosc_zap_wyzywienie", "1", "Doby_sr_miejskie", "0")), new String[0][],
				new String[][] { { "Katowice", "2026-01-10", "08:00", "Warszawa", "2026-01-10", "11:00", "Pojazd prywatny", "290" },
						{ "Warszawa", "2026-01-12", "15:00", "Katowice", "2026-01-12", "18:00", "Pojazd prywatny", "310" } },
				new HashMap<>(Map.of("Dieta", 90.0, "Ryczalt_za_dojazdy", 0.0, "Ryczalt_nocleg", 0.0, "Ryczalt_sr_miejsckie", 0.0)),
				new HashMap<>(Map.of("ProcessID", processId, "ActivityID", activityId, "spolka", "ZL")), false };
		Map<String, Object> context;
		long fileId;
		try {
			// without the template of the settlement no document is made, but its rows are written into the task
			rpc(method, arguments);
			context = ServiceFactory.getActivityService().getActivityContext(processId, activityId);
			assertEquals(List.of("", "DKR_DIETY;", "K400;", "ND" + RUN + ";", "90.0;", "600.0", "2", "90.0", "-10.0"), List.of(context.get("DocIds"),
					context.get("t4pseu"), context.get("t4akonto"), context.get("t4jhandl"), context.get("t4kwpln"), context.get("t2ilosckm"),
					context.get("t2iledni"), context.get("sumawydpln"), context.get("zwrot")));
			Path template = Files.createTempFile(process, ".xml");
			// Placeholders name a section and a field between @ signs. The row marked
			// repeat='true' is the one the expected text shows twice, once per route leg.
			Files.writeString(template, "<rozliczenie>\n  <paragraph>Delegacja @dane_podstawowe.Numer_delegacji@ (@dane_podstawowe.barcode@)</paragraph>\n"
					+ "  <table><row repeat='true'><cell>@trasa.wmiej@</cell><cell>@trasa.km@</cell></row></table>\n</rozliczenie>");
			com.talrarex.database.DocumentTemplateTable row = new com.talrarex.database.DocumentTemplateTable();
			row.setTemplateName("Rozliczenie delegacji krajowej xml");
			row.setTemplatePath(template.toString());
			row.setProcessId(process);
			// The template is added inside a transaction through the document template service, so
			// the second RPC call can find it by name and process id.
			new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status ->
					ServiceFactory.getDocumentTemplateService().addDocumentTemplate(row));
			// GWT RPC encodes a successful response with the prefix "//OK". Any other prefix means
			// the server method threw an exception.
			assertTrue(rpc(method, arguments).startsWith("//OK"));
			// After a successful call DocIds holds the new file's id, which the following checks
			// use to find its class, index and content.
			fileId = Long.valueOf((String) ServiceFactory.getProcessService().getProcessContext(processId).get("DocIds"));
			assertEquals(classId, jdbc.queryForObject("select docclassid from pm_files where id = ?", Long.class, fileId));
			assertEquals("DK/" + RUN, indexValue(fileId, "Numer delegacji"));
			try (java.io.InputStream pdf = root.getBean(com.valdador.pwfl.archive.FileService.class).getFileInputStream(fileId)) {
				// Only page 1 is read. The template fits on one page here.
				String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(pdf)).getTextFromPage(1);
				// the route's rows repeated; the barcode in plain letters (the extractor reads the font's Ł as £)
				assertTrue(text.contains("ódź/" + RUN + " (DK/Lodz/" + RUN + ")\nKatowice 290\nWarszawa 310"), text);
			}
			// a settlement made again with delDoc removes the class's earlier documents of the process from the archive
			arguments[5] = true;
			rpc(method, arguments);
		} finally {
			// The unbind sits in finally so a failing assertion does not leave IFSResource bound.
			// A later test binding it again would otherwise point at this database.
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
		// After the second call, DocIds must hold exactly one id. The file of the first call is
		// gone from pm_files and the new id exists there.
		String[] docIds = ((String) ServiceFactory.getProcessService().getProcessContext(processId).get("DocIds")).split(",");
		// the removed document's id leaves DocIds: only the new one stays
		assertEquals(List.of(1, 0, 1), List.of(docIds.length, jdbc.queryForObject("select count(*) from pm_files where id = ?",
				Integer.class, fileId), jdbc.queryForObject("select count(*) from pm_files where id = ?", Integer.class, Long.valueOf(docIds[0]))));
	}

	/** The delegation module's RPC call of the method, as its servlet answers it. */
	private static String rpc(java.lang.reflect.Method method, Object[] arguments) throws Exception {
		// Runs the method on a new server object and encodes the result or exception as the
		// servlet would. The returned string is the raw RPC response.
		return com.google.gwt.user.server.rpc.RPC.invokeAndEncodeResponse(new com.talrarex.gwt.delegacje.server.DelegacjeServerImp(), method,
				arguments, com.google.gwt.user.server.rpc.RPC.getDefaultSerializationPolicy());
	}

	@Test
	void sendersCompanyChooserGivesEachCompanyOfTheSendersPositionsWithHisDepartmentsThere() {
		// One user holds one position in each of the two departments K and H under a company unit
		// C + RUN. The chooser must merge them into one company row.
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
		// The departments are joined by ";" in some order, so they are sorted before comparing.
		assertEquals(List.of("C" + RUN + "-H", "C" + RUN + "-K"), Arrays.stream(rows.get(0).get("dzialy").split(";")).sorted().toList());
		// A login with no positions gives no rows.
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
			// Each of the two process definitions used below gets its own pwKancelaria role. The
			// tool looks the role up by the process it runs in.
			session.save(new Role(process + "_pkg", process, "pwKancelaria"));
			session.save(new Role(process + "b_pkg", process + "b", "pwKancelaria"));
		});
		// Named process definition, since the role exists only for it. The engine values come in
		// the order transaction, activityId, processId, unlike most other tools.
		Map<String, Object> context = run(process, com.talrarex.util.extension.P0031.inoutMail.P0031OutMailSendToIFS.class,
				Map.of("spolka", "ZL", "id_poczty", "", "dotyczy", "Umowa", "dzialanie", ""), "transaction", "activityId", "processId");
		assertEquals("ok", context.get("dzialanie"));
		String id = (String) context.get("id_poczty");
		// A new id is ZL followed by ten digits.
		assertTrue(id.matches("ZL\\d{10}"), id);
		context = run(process + "b", com.talrarex.util.extension.P0031.inoutMail.P0031OutMailSendToIFS.class,
				Map.of("spolka", "ZL", "id_poczty", "ZL7", "dotyczy", "Umowa", "dzialanie", ""), "transaction", "activityId", "processId");
		assertEquals(List.of("ZL7", "ok"), List.of(context.get("id_poczty"), context.get("dzialanie")));
	}

	/** IFS takes the plan row by row and makes it the invoice's; authorised in full, the invoice is recorded so. Without IFS the error stays on the process. */
	@Test
	void paymentPlanGoesToIfsAndOneThatIfsCannotTakeLeavesTheInvoiceWithTheErrorOnItsProcess() throws Exception {
		// INIT=RUNSCRIPT loads the IFS schema each time a connection opens. NON_KEYWORDS=VALUE
		// lets that schema use VALUE as a plain identifier in H2.
		JdbcDataSource ifs = new JdbcDataSource();
		ifs.setURL("jdbc:h2:mem:ifsapp;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:schema/ifs/ifs.sql'");
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/IFSResource", ifs);
		try {
			// Map.ofEntries is needed because Map.of takes at most ten pairs. Two plan rows (100
			// and 23, together the gross 123) are sent, both with an authorisation value, for
			// invoice "f/" + RUN.
			Map<String, Object> context = run(com.talrarex.util.extension.P0031.ProcesObieguFaktur.PrzeslaniePlanuPlatnosciDoIFS.class,
					Map.ofEntries(Map.entry("nrfak", "f/" + RUN), Map.entry("spolka", "ZL"), Map.entry("ifs_load_id", "7"), Map.entry("t2datplat",
							"2026-02-01;2026-03-01"), Map.entry("t2kwota", "100;23"), Map.entry("t2zautory", "Autoryzowane;Korekta"), Map.entry("dostawca",
							"D28"), Map.entry("waluta", "PLN"), Map.entry("idfak", "FZ"), Map.entry("kwbrutto", "123"), Map.entry("akcja", "")),
					"processId", "activityId", "transaction", "akcja");
			assertEquals("zakoncz", context.get("akcja"));
			// The rows are stored under the upper-case invoice number "F/" + RUN, one per term.
			assertEquals(List.of("2026-02-01 100", "2026-03-01 23"), new JdbcTemplate(ifs).queryForList("select TERM || ' ' || AMOUNT from PAYMENT_PLAN"
					+ " where INVOICE_NO = ? order by TERM", String.class, "F/" + RUN));
			assertEquals("Tak", jdbc.queryForObject("select fak_zautoryzowana_do_plat from pm_cust_zlomrex_fak_stat where processid = ?", String.class,
					lastProcessId));
			// a plan whose last row has no authorisation goes whole
			HashMap<String, Object> plan = new HashMap<>(Map.of("company", "ZL", "load_id", "8", "invoice_type", "FZ", "invoice_no", "G/" + RUN, "identity",
					"D28", "currency", "PLN", "term_plat_tab", "2026-02-01;2026-03-01", "kwota_plat_tab", "100;23", "autoryzacja_tab", "Autoryzowane;"));
			try (java.sql.Connection con = ifs.getConnection()) {
				// Called directly with an open connection to the IFS database and a different load
				// id and invoice number from the run above.
				assertEquals("ok", com.talrarex.util.extension.P0031.ProcesObieguFaktur.WeryfikacjaIKsiegowanieFakturyWIfs_OLD.Insert_Ext_Paym_Plan_Row_Data(plan, con));
			}
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
		// IFSResource has been unbound by now, so the tool cannot reach IFS. It must answer "blad"
		// and leave a comment starting 'BŁĄD podczas ładowania danych'.
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.ProcesObieguFaktur.PrzeslaniePlanuPlatnosciDoIFS.class,
				Map.of("nrfak", "f/1", "spolka", "ZL", "ifs_load_id", "7", "t2datplat", "2026-02-01", "t2kwota", "100", "t2zautory", "Autoryzowane",
						"dostawca", "D28", "waluta", "PLN", "idfak", "FZ", "akcja", ""),
				"processId", "activityId", "transaction", "akcja");
		assertEquals("blad", context.get("akcja"));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ? and comment like 'BŁĄD podczas ładowania danych%'", Integer.class,
				lastProcessId));
	}

	@Test
	void savedFormGivesTheUsersActivityAndItsProcessTheStoredValuesOfItsVariableSet() throws Exception {
		String process = "t28form" + RUN;
		// A Double, a String and a Long, so per run()'s rule kwota is a FLOAT field and licznik an
		// INTEGER field.
		Map<String, Object> variables = Map.of("kwota", 0.0, "opis", "", "licznik", 7L);
		upload(process + "_pkg", "<WorkflowProcess Id='" + process + "' Name='p0031'><DataFields>" + fields(variables) + "</DataFields>"
				+ "<Participants><Participant Id='nikt' Name='nikt'><ParticipantType Type='ROLE'/></Participant></Participants>"
				+ "<Activities><Activity Id='formularz' Name='formularz'><Implementation><No/></Implementation><Performer>nikt</Performer>"
				+ "</Activity></Activities></WorkflowProcess>");
		String processId = startProcess(process, variables);
		String activityId = jdbc.queryForObject("select id from activities where processid = ?", String.class, processId);
		// Stored values for kwota and opis only. "1 234,5" has a space as thousands separator and
		// a comma as decimal point, and the expected 1234.5 is that value read as a number.
		// licznik has no stored row.
		jdbc.update("insert into pm_variable_set (activityid, processid, variableid, variablevalue) values (?, ?, 'kwota', '1 234,5'), (?, ?, 'opis', 'Faktura')",
				activityId, processId, activityId, processId);
		// without a signed-in user nothing is saved
		assertTrue(saveForm(processId, activityId, null).contains("ok"));
		// Still the empty start value, so the call without a user changed nothing even though it
		// answered "ok".
		assertEquals("", ServiceFactory.getProcessService().getProcessContext(processId).get("opis"));
		// the role that nobody holds gives the activity to the default user
		assertTrue(saveForm(processId, activityId, "admin").contains("ok"));
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		// the number without a stored value keeps its value, and the others are saved
		assertEquals(List.of(1234.5, "Faktura", 7L), List.of(context.get("kwota"), context.get("opis"), context.get("licznik")));
	}

	/**
	 * Posts to the servlet with the activity and process ids, values for the three fields and a
	 * parameter "spoza" that is not a process field. The session's username is the only thing that
	 * varies.
	 */
	private static String saveForm(String processId, String activityId, String user) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031SaveProcessVariable");
		request.setParameter("ActivityId", activityId);
		// The parameter name is spelled as the servlet reads it.
		request.setParameter("ProccessId", processId);
		request.setParameter("kwota", "1");
		request.setParameter("opis", "x");
		request.setParameter("licznik", "2");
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
		// Users created in Shark with first and last names. The chooser shows them as "Last
		// First".
		UserGroupAdministration users = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		users.createUser(null, "zl_k1" + RUN, "", "Jan", "Nowak", "");
		users.createUser(null, "zl_k2" + RUN, "", "Ewa", "Lis", "");
		String list = "zl_k1" + RUN + ";zl_k2" + RUN;
		List<Map<String, String>> rows = choose("RozliczenieDelegacji.DATA_CHOOSER_ListaKsiegowych", Map.of("listaKsiegowych", list));
		// The first row offers the whole ";"-separated list as one choice, shown with "*" as its
		// name. Each login follows in list order.
		assertEquals(List.of(list, "zl_k1" + RUN, "zl_k2" + RUN), rows.stream().map(row -> row.get("Login")).toList());
		assertEquals(List.of("*", "Nowak Jan", "Lis Ewa"), rows.stream().map(row -> row.get("NazwiskoImie")).toList());
		// without a list there is nobody to choose
		assertTrue(choose("RozliczenieDelegacji.DATA_CHOOSER_ListaKsiegowych", Map.of()).isEmpty());
		// An archive location row. The archive chooser returns it with the three columns under the
		// same names.
		jdbc.update("insert into pm_cust_zlomrex_archiwa (idarchiwum, lokalizacja, lokal) values (?, 'Katowice', 'Magazyn 2')", "A" + RUN);
		assertTrue(choose("archRejPudel.P0031DataChooserArchiwum", Map.of())
				.contains(Map.of("id_archiwum", "A" + RUN, "lokalizacja", "Katowice", "lokal", "Magazyn 2")));
	}

	/** The rows of the P0031 data chooser (by its class name under the P0031 package) for the criteria, as a form's field asks for them. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> choose(String chooser, Map<String, String> criteria) {
		// The class is loaded by name through PlusClassLoader and getDataChooserResult is called
		// with the fixed arguments 0, 20, "" and "ASC". Mutable copies of the criteria and an
		// empty map are passed.
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod("com.talrarex.util.extension.P0031." + chooser,
				"getDataChooserResult", new Object[] { 0, 20, "", "ASC", new HashMap<>(criteria), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	@Test
	void incomingLetterTakesTheCompanyOfItsSubmitterAndTheNextIncomingNumber() {
		String process = "t28in" + RUN;
		// The ppKancelaria role of this process definition, held by nobody. assignment is then
		// expected to be cleared from "x" to "".
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(
				new Role(process + "_pkg", process, "ppKancelaria")));
		Map<String, Object> context = run(process, com.talrarex.util.extension.P0031.inoutMail.P0031InMailPreprocessData.class,
				Map.of("idSkladajacego", "zl_jan", "spolka", "", "id_poczty", "", "assignment", "x"), "idSkladajacego", "spolka", "id_poczty",
				"assignment", "processId");
		assertEquals(List.of("ZŁ", ""), List.of(context.get("spolka"), context.get("assignment")));
		// The incoming number is "1" followed by ten digits.
		assertTrue(((String) context.get("id_poczty")).matches("1\\d{10}"), (String) context.get("id_poczty"));
	}

	@Test
	void advanceRequestRegisteredInIfsBeforeTakesItsVoucherWithoutASecondExport() {
		// A request already holding voucher type PK and number 77. The tool copies them into typPk
		// and nrPk and reports a successful export.
		jdbc.update("insert into pm_cust_wnioski_zal_del (id_wniosku, typ_pk, nr_pk) values (?, 'PK', '77')", "W" + RUN);
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.wnioskiZalDel.P0031PaymentRegistration.class,
				Map.of("idWniosku", "W" + RUN, "typPk", "", "nrPk", "", "dzialanie", "", "status", ""), "transaction", "processId", "activityId");
		assertEquals(List.of("PK", "77", "UDANY EKSPORT", "Gotowy do rozliczenia"),
				List.of(context.get("typPk"), context.get("nrPk"), context.get("dzialanie"), context.get("status")));
	}

	@Test
	void creditRequestTakesTheAcceptorsOfItsCompanyFromTheProcessRolesAndTheAcceptorChooserOffersThemByName() {
		String process = "t28wind" + RUN;
		// One user holds two positions in unit W + RUN-F under company W + RUN. Both carry the
		// roles kkAkceptWstepnie and kkZarzadHoldingu of this process, and the other four roles
		// exist but nobody holds them.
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
				if (role.equals("kkAkceptWstepnie") || role.equals("kkZarzadHoldingu")) {
					position.getRoles().add(held);
				}
			}
			session.save(position);
			// a second position of the same acceptor in the company
			Position second = new Position("W" + RUN + "b", "W" + RUN + "b");
			second.setUser(user);
			second.setOrganizationalUnit(unit);
			second.getRoles().addAll(position.getRoles());
			session.save(second);
		});
		Map<String, Object> context = run(process, com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator.class,
				Map.of("spolka", "W" + RUN, "pracownikWindykacji", "", "windykator", "x", "osobaAkceptujacaWstepnie", "", "oldAssignmentWste", ""),
				"transaction", "processId", "activityId");
		// The preliminary and holding acceptors are the user. windykator is cleared from "x" since
		// nobody holds the debt-collection role.
		assertEquals(List.of("", "zl_w" + RUN, "zl_w" + RUN), List.of(context.get("windykator"), context.get("osobaAkceptujacaWstepnie"),
				context.get("osobaHolding")));
		// The activity of the tool process with definition id check. The chooser takes it together
		// with the process id to find that process's acceptors.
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
		// The arArchiwum role of this definition, held by nobody, so osobyArchiwum goes from "x"
		// to "". The box number is "2" followed by eight digits, and company "WŁ" comes from the
		// wl_ login.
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
		// Three users whose logins appear in the IFS table. "NIKT" has no user, so it does not
		// count as a known acceptor.
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			for (String login : List.of("zl_a", "zl_b", "zl_c")) {
				User user = new User(login + RUN);
				user.setLastName(login);
				session.save(user);
			}
		});
		// Two queries for the group zamZakupu. The first takes the order data with KODUZYTKOWNIKA
		// from step 3, which is why sporzadzil is zl_c. The second lists each step's users ordered
		// by KROK.
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zamZakupu', 'Pełne dane zamówienia', ?), ('zamZakupu',"
				+ " 'Ścieżka akceptacji', ?) on conflict (query_group, name) do update set query = excluded.query",
				"select 'D28' as DOSTAWCA, 'Huta' as NAZWADOSTAWCY, '100.5' as WARTOSC, 'PLN' as WALUTA, KOD as KODUZYTKOWNIKA, 'ZL' as SPOLKA,"
						+ " 'K' as UMIEJSCOWIENIE from ZZ28 where NR = '@numerZZ@' and KROK = 3",
				"select KROK, KOD as UZYTKOWNIK from ZZ28 where NR = '@orderNumber@' order by KROK");
		JdbcDataSource ifs = new JdbcDataSource();
		ifs.setURL("jdbc:h2:mem:ifs28tools;MODE=Oracle;DB_CLOSE_DELAY=-1");
		new JdbcTemplate(ifs).execute("create table ZZ28 (NR varchar(20), KROK int, KOD varchar(20))");
		// Order Z1: step 1 has ZL_A in upper case, zl_b and NIKT; step 3 has zl_c. Order Z3: step
		// 2 has only NIKT. Z2 has no rows.
		new JdbcTemplate(ifs).update("insert into ZZ28 values ('Z1', 1, ?), ('Z1', 1, ?), ('Z1', 1, 'NIKT'), ('Z1', 3, ?), ('Z3', 1, ?), ('Z3', 2, 'NIKT'),"
				+ " ('Z3', 3, ?)", ("zl_a" + RUN).toUpperCase(), "zl_b" + RUN, "zl_c" + RUN, "zl_a" + RUN, "zl_c" + RUN);
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/IFSResource", ifs);
		Map<String, Object> context;
		try {
			context = run(com.talrarex.util.extension.P0031.zamZakupu.P0031GetAcceptancePath.class,
					Map.of("nrZZ", "Z1", "sporzadzil", "", "osobyAkceptujace", "", "status", ""), "transaction", "processId", "activityId");
			// Expected: users of one step joined by ";" and steps by ",". NIKT is dropped and the
			// upper-case login is matched to its lower-case user, giving "zl_a;zl_b,zl_c".
			assertEquals(List.of("zl_c" + RUN, "zl_a" + RUN + ";zl_b" + RUN + ",zl_c" + RUN, "Zatwierdzanie"),
					List.of(context.get("sporzadzil"), context.get("osobyAkceptujace"), context.get("status")));
			// a step without anyone known to the system stops the process
			assertEquals("Błąd przesyłu danych", run(com.talrarex.util.extension.P0031.zamZakupu.P0031GetAcceptancePath.class,
					Map.of("nrZZ", "Z3", "status", ""), "transaction", "processId", "activityId").get("status"));
			// an order that IFS does not know stops the process with a comment
			context = run(com.talrarex.util.extension.P0031.zamZakupu.P0031GetAcceptancePath.class, Map.of("nrZZ", "Z2", "status", ""),
					"transaction", "processId", "activityId");
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
		// The status check comes after the finally, because context still holds the Z2 run's
		// result.
		assertEquals("Błąd przesyłu danych", context.get("status"));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void creditAcceptedByAPreliminaryAcceptorWithoutOwnRightsGoesToFinalAcceptanceAndOneOverTheLimitToTheHolding() {
		// No acceptance rights of its own after preliminary acceptance, so the path goes to final
		// acceptance.
		assertEquals("akceptacja ostateczna", run(com.talrarex.util.extension.P0031.kredyt.P0031CheckRightsAndPath.class,
				Map.of("akceptacjaWstepna", "Tak", "akceptacjaOstateczna", "Nie", "samodzielnaAkceptacja", "Nie", "dzialanie", ""), "transaction",
				"processId", "activityId").get("dzialanie"));
		// Both acceptances are given, with the values 500 (limit), 100 (insurance) and 300
		// (company limit). The expectation sends this case to the holding.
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
		// The class must exist with its "Typ dokumentu" index, because the servlet looks for the
		// task's attachments there.
		documentClass("Załączniki kredytów kupieckich", List.of("Typ dokumentu"));
		// Only run for a process and its check activity. Neither has any attachments.
		run(com.talrarex.util.extension.P0031.kredyt.P0031CheckRightsAndPath.class, Map.of("dzialanie", ""), "transaction", "processId", "activityId");
		String activity = jdbc.queryForObject("select id from activities where processid = ? and activitydefinitionid = 'check'", String.class,
				lastProcessId);
		// Both required documents are missing, so the answer names them joined by ", ".
		assertTrue(attachments(lastProcessId, activity, "Umowa,KRS").contains(">Umowa, KRS<"));
		// nothing required
		assertTrue(attachments(lastProcessId, activity, "").contains(">OK<"));
	}

	/**
	 * Posts the process id, the activity id and the comma-separated required documents as param,
	 * param1 and param2.
	 */
	private static String attachments(String processId, String activityId, String documents) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031SearchingArchive");
		request.setParameters(Map.of("param", processId, "param1", activityId, "param2", documents));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new com.talrarex.servlet.extension.P0031.kredyt.P0031SearchingArchive().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void delegationRequestAcceptedByItsLastAcceptorIsReadyForSettlement() {
		// One acceptance done out of two required. ZATWIERDZ adds one, giving 2 of 2, so the
		// request is ready for settlement and dzialanie becomes EMAIL.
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
		// Two users share the first name Jan and the last name Kos + RUN. Only zl_r is given the
		// position below.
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
		// The position is saved without a user and then linked to zl_r's objectid directly in the
		// table once the transaction has committed.
		jdbc.update("update pm_positions set userid = (select objectid from usertable where userid = ?) where positionsymbol = ?", "zl_r" + RUN,
				"R" + RUN);
		// Only the holder of the department's position is offered, with first and last name.
		assertEquals(List.of(Map.of("odbiorca", "zl_r" + RUN, "daneOdbiorcy", "Jan Kos" + RUN)),
				choose("inoutMail.P0031DataChooserOdbiorca", Map.of("spolka", "ZL", "odbiorcaPocztyDzial", "R" + RUN)));
		// without a department the chooser asks for one
		assertEquals("Wybierz dział", choose("inoutMail.P0031DataChooserOdbiorca", Map.of("odbiorcaPocztyDzial", "")).get(0).get("daneOdbiorcy"));
		// The search text is lower case and still finds Kos + RUN. zl_q, who has no position, is
		// not offered.
		assertEquals(List.of(Map.of("Login", "zl_r" + RUN, "NazwiskoImie", "Kos" + RUN + " Jan")),
				choose("zamZakupu.P0031DataChooserKonsultant", Map.of("adresatZapytania", "kos" + RUN)));
	}

	@Test
	void purchaseOrderReleasedInIfsBeforeIsApprovedWithoutASecondExportAndCannotBeRejected() {
		// An order that IFS already shows as released.
		jdbc.update("insert into pm_cust_zamowienia_zakupow (nr_zamowienia, status) values (?, 'Released.')", "Z" + RUN);
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.zamZakupu.P0031SendDataToIfs.class,
				Map.of("nrZZ", "Z" + RUN, "dzialanie", "AKCEPTUJ", "status", ""), "transaction", "processId", "activityId");
		assertEquals(List.of("Zatwierdzone", "UDANY EKSPORT"), List.of(context.get("status"), context.get("dzialanie")));
		// Rejecting the same released order must fail and leave a comment, so the count refers to
		// this second run's process.
		context = run(com.talrarex.util.extension.P0031.zamZakupu.P0031SendDataToIfs.class,
				Map.of("nrZZ", "Z" + RUN, "dzialanie", "ODRZUC", "status", ""), "transaction", "processId", "activityId");
		assertEquals(List.of("Błąd przesyłu danych", "NIEUDANY EKSPORT"), List.of(context.get("status"), context.get("dzialanie")));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void archivedInvoiceTakesTheContractorsAddressesAndItsAmountFromIfsAndOneWithoutAnAmountSaysSo() throws Exception {
		// The amount query for the group archDokWew. Its @NrDokumentu@ placeholder is filled with
		// the document number.
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('archDokWew', 'Kwota faktury', ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query", "select KWOTA from FV28 where NR = '@NrDokumentu@'");
		JdbcDataSource ifs = new JdbcDataSource();
		ifs.setURL("jdbc:h2:mem:ifs28arch;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:schema/ifs/ifs.sql'");
		// The contractor K1 gets two FV_ addresses and one WZ_MAIL address. For an FV document,
		// the expected email joins only the two FV_ ones with a comma.
		new JdbcTemplate(ifs).execute("create table FV28 (NR varchar(20), KWOTA varchar(20));"
				+ " insert into PARTY_TYPE_ID_PROPERTY values ('K1', 'ZL', 'FV_MAIL', 'a@example.com'), ('K1', 'ZL', 'FV_MAIL2', 'b@example.com'),"
				+ " ('K1', 'ZL', 'WZ_MAIL', 'c@example.com'); insert into FV28 values ('F/1', '123.45')");
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/IFSResource", ifs);
		try {
			// Document F/1 has the amount 123.45 in FV28, so wartosc is filled and dzialanie
			// becomes EMAIL.
			Map<String, Object> context = run(com.talrarex.util.extension.P0031.archDokWew.P0031Archivisation.class,
					Map.of("nrDokumentu", "F/1", "rodzajDokumentu", "FV", "idSpolki", "ZL", "nrKontrahenta", "K1", "email", "", "wartosc", "",
							"dzialanie", ""), "transaction", "processId", "activityId");
			assertEquals(List.of("a@example.com,b@example.com", "123.45", "EMAIL"),
					List.of(context.get("email"), context.get("wartosc"), context.get("dzialanie")));
			// an invoice of a contractor without addresses and without an amount in IFS
			context = run(com.talrarex.util.extension.P0031.archDokWew.P0031Archivisation.class,
					Map.of("nrDokumentu", "F/2", "rodzajDokumentu", "FV", "idSpolki", "ZL", "nrKontrahenta", "K2", "email", "", "dzialanie", ""),
					"transaction", "processId", "activityId");
			// F/2 has no row in FV28 and K2 has no addresses. The tool ends with KONIEC and a
			// comment starting 'Brak kwoty'.
			assertEquals("KONIEC", context.get("dzialanie"));
			assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ? and comment like 'Brak kwoty%'", Integer.class,
					lastProcessId));
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
	}

	/** The mail templates of the class "Szablony powiadomień" (in its directory) and a local SMTP server that the program's mail settings name. */
	private static GreenMail notifications() throws Exception {
		// The directory is the one Tools.GetFullDirPath gives for the class id as a string. It is
		// created in case the class was just made.
		Path directory = Path.of(Tools.GetFullDirPath(String.valueOf(documentClass("Szablony powiadomień", List.of()))));
		Files.createDirectories(directory);
		for (String template : List.of("rozliczenieZalDelOdrzucenie", "kredytAkceptacja", "zamZakupuPowiadomienieEnd", "wniosekUrlOdrzucenie")) {
			// Each template body shows its own name and the @status@ placeholder. The received
			// mails therefore show which template was used and what status it was filled with.
			Files.writeString(directory.resolve(template + ".htm"), "<p>" + template + ": @status@</p>");
		}
		// A dynamic port avoids clashes with other SMTP servers. The port is then written into
		// Shark's mail settings so the program's mail handler sends to this server.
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

	/**
	 * Waits up to 5000 ms for at least count messages and fails if they do not arrive. It then
	 * lists every received mail as its first recipient and its trimmed text. Each test starts its
	 * own server, so only that test's mails are listed.
	 */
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
		// The employee's address comes from this user. The requester is given as an address
		// directly in wnioskujacy.
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser(null, "zl_o" + RUN, "", "Anna", "Lis", "anna@example.com");
		GreenMail smtp = notifications();
		try {
			Map<String, Object> context = run(com.talrarex.util.extension.P0031.RozliczenieDelegacji.odrzucWniosek.class,
					Map.of("wnioskujacy", "jan@example.com", "idpracd", "zl_o" + RUN, "status", "Złożony"), "transaction", "processId", "activityId");
			assertEquals("Wniosek odrzucony", context.get("status"));
			assertEquals(List.of("jan@example.com <p>rozliczenieZalDelOdrzucenie: Złożony</p>",
					"anna@example.com <p>rozliczenieZalDelOdrzucenie: Złożony</p>"), mails(smtp, 2));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			smtp.stop();
		}
	}

	@Test
	void creditDecisionAndLeaveRequestOutcomeAreMailedAndAMissingRecipientSendsThePurchaseOrderToProblem() throws Exception {
		GreenMail smtp = notifications();
		try {
			// With dzialanie "potwierdz" and status "Przyjęty", the credit tool mails the
			// kredytAkceptacja template to idPracownika.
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
			// The comment counted belongs to the purchase-order run, the last run so far.
			assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
			// a document e-mail without the document's id is not sent, and the process says so
			run(com.talrarex.util.extension.P0031.archDokWew.P0031SendingEmail.class, Map.of("email", "ola@example.com", "docIds", ""),
					"processId", "activityId", "email", "docIds");
			// lastProcessId now points at the document-mail run, so this count is for that
			// process's own comment.
			assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
		} finally {
			smtp.stop();
		}
	}

	@Test
	void invoiceWhollyOnKorPseudocodesIsAcceptedAndAuthorisedAutomaticallyForItsAccountantAndOneWithoutCompanyGoesToHimWithAnError() {
		// Both lines are NPZ with KOR pseudo-codes. Without spolka the tool answers "blad" with a
		// comment starting 'Błąd podczas określania', still assigning the accountant zl_ks.
		Map<String, Object> invoice = new HashMap<>(Map.of("t3pseudo", "KOR1;KOR2", "t3typlinii", "NPZ;NPZ", "ksiegowy", "zl_ks", "assignment", "",
				"autoryzacjaAutomatyczna", "", "akceptacjaAutomatyczna", "", "Akcja", ""));
		Map<String, Object> context = run(com.talrarex.util.extension.P0031.ProcesObieguFaktur.PobranieDanychDotSciezkiAkcKsiegowej.class, invoice,
				"processId", "activityId", "transaction");
		assertEquals(List.of("blad", "zl_ks", "nie"), List.of(context.get("Akcja"), context.get("assignment"), context.get("autoryzacjaAutomatyczna")));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ? and comment like 'Błąd podczas określania%'",
				Integer.class, lastProcessId));
		// The same invoice map with company ZL added. The second run then goes to payment with
		// automatic acceptance and authorisation.
		invoice.put("spolka", "ZL");
		context = run(com.talrarex.util.extension.P0031.ProcesObieguFaktur.PobranieDanychDotSciezkiAkcKsiegowej.class, invoice, "processId",
				"activityId", "transaction");
		assertEquals(List.of("do platnosci", "zl_ks", "tak", "tak"), List.of(context.get("Akcja"), context.get("assignment"),
				context.get("autoryzacjaAutomatyczna"), context.get("akceptacjaAutomatyczna")));
	}

	@Test
	void delegationSettlementOfAnEmployeeWithoutSuperiorSkipsHisStepsAndAJourneyAbroadGoesToTheOtherBoardMembers() {
		String process = "t28sc" + RUN;
		String company = "G" + RUN;
		// The employee's position hangs under the GWIAZDKA position. The accounting role
		// rDelKsiegowosc of this process is created and held by nobody, so ksiegowy is cleared
		// from "x".
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			User user = new User("zl_g" + RUN);
			session.save(user);
			// "GWIAZDKA" (a star) is the higher position of one who has no superior
			List<Long> stars = jdbc.queryForList("select id from pm_positions where positionsymbol = 'GWIAZDKA'", Long.class);
			// An existing GWIAZDKA position is reused; otherwise a new one is made. saveOrUpdate
			// handles both cases.
			Position star = stars.isEmpty() ? new Position("GWIAZDKA", "GWIAZDKA") : session.get(Position.class, stars.get(0));
			session.saveOrUpdate(star);
			Position position = new Position("G" + RUN, "G" + RUN);
			position.setUser(user);
			position.setHigherPosition(star);
			session.save(position);
			session.save(new Role(process + "_pkg", process, "rDelKsiegowosc"));
		});
		// Created only if absent. Board members of company G + RUN are zl_g, who is also the
		// employee, and zl_z.
		jdbc.execute("create table if not exists tab_limit_wniosek (kol_spolka varchar(20), kol_limit_przel varchar(20), kol_limit_cz varchar(20))");
		jdbc.execute("create table if not exists tab_czlon_zarz (kol_spolka varchar(20), kol_login varchar(40))");
		jdbc.update("insert into tab_czlon_zarz values (?, ?), (?, ?)", company, "zl_g" + RUN, company, "zl_z" + RUN);
		Map<String, Object> settlement = new HashMap<>(Map.of("spolka", company, "przelozony", "", "idroz", "R1", "wnioskujacy", "x", "idpracd",
				"zl_g" + RUN, "sumawydpln", "100", "t1kraj", "Niemcy", "t1srlok", "auto", "t1idwniosk", "DEL/1", "akcja", ""));
		// DocIds "1,2,5" with buffered id "5" and invoice documents "7;8" become DocIds "1,2,7,8"
		// and bufDocId "7;8". The buffered 5 is replaced by the new ids.
		settlement.putAll(Map.of("DocIds", "1,2,5", "bufDocId", "5", "t3docid", "7;8", "pomijamy4", "", "pomijamy6", "", "pomijamy8", "",
				"akceptujacy", "", "ksiegowy", "x"));
		Map<String, Object> context = run(process, com.talrarex.util.extension.P0031.RozliczenieDelegacji.pobranieDanychDoSciezkiAkceptacji.class,
				settlement, "processId", "activityId", "transaction", "akcja");
		// przelozony is the employee himself. Steps 4 and 6 are skipped and step 8 is not. With
		// Niemcy as the country, the acceptor is the other board member, zl_z.
		assertEquals(List.of("zl_g" + RUN, "tak", "tak", "nie", "zl_z" + RUN, "", "1,2,7,8", "7;8", ""), List.of(context.get("przelozony"),
				context.get("pomijamy4"), context.get("pomijamy6"), context.get("pomijamy8"), context.get("akceptujacy"), context.get("ksiegowy"),
				context.get("DocIds"), context.get("bufDocId"), context.get("akcja")));
		// without the sum of the expenses there is no path, and the process says so
		settlement.put("sumawydpln", "");
		// This run uses a new process definition without the role, so only the missing sum is what
		// the expected error reflects.
		context = run(com.talrarex.util.extension.P0031.RozliczenieDelegacji.pobranieDanychDoSciezkiAkceptacji.class, settlement, "processId",
				"activityId", "transaction", "akcja");
		assertEquals("blad", context.get("akcja"));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
	}

	@Test
	void superiorOfAUserIsEachActiveUserOfTheCompanyAboveHisDepartmentsOnce() {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			// The verifier holds positions in departments -A and -B. The superior's one position
			// sits in the company unit itself, above both departments.
			User verifier = new User("zl_i" + RUN);
			User superior = new User("zl_h" + RUN);
			session.save(verifier);
			session.save(superior);
			OrganizationalUnit company = new OrganizationalUnit();
			company.setSymbol("H" + RUN);
			session.save(company);
			// the verifier holds positions in two departments of the company, his superior one in the company itself
			for (String department : List.of("-A", "-B", "")) {
				OrganizationalUnit unit = company;
				if (!department.isEmpty()) {
					unit = new OrganizationalUnit();
					unit.setSymbol("H" + RUN + department);
					unit.setHigherOrganizationalUnit(company);
					session.save(unit);
				}
				Position position = new Position("H" + RUN + department, "H" + RUN + department);
				position.setUser(department.isEmpty() ? superior : verifier);
				position.setOrganizationalUnit(unit);
				session.save(position);
			}
		});
		// Only the superior is made active. getSuperior must return his login once, though both of
		// the verifier's departments lead to him.
		jdbc.update("update usertable set active = true where userid = ?", "zl_h" + RUN);
		assertEquals("zl_h" + RUN, com.talrarex.util.extension.P0031.ProcesObieguFaktur.PobranieDanychDotSciezkiAkcKsiegowej.getSuperior("zl_i" + RUN,
				"H" + RUN));
	}

	/** The index table of the invoice processes (zlom_fak) with the columns that the P0031 code searches. */
	private static void invoiceIndexes() {
		// Creates the table if absent and adds each searched column if missing. This works whether
		// or not the box test made the table first.
		jdbc.execute("create table if not exists pm_idx_zlom_fak (processid varchar(255))");
		for (String column : List.of("nrfak", "spolka", "dostawca", "datfak", "fakturazaksiegowana", "kodkreskowy", "pudlo")) {
			jdbc.execute("alter table pm_idx_zlom_fak add column if not exists " + column + " varchar(255)");
		}
	}

	@Test
	void invoiceWithoutOrderIsPricedInPlnGivenItsTermAndVatAndGoesToTheCompanysOfficeWarnedOfARepeatedNumberAndOneWithoutAmountsToTheAdmins()
			throws Exception {
		String company = "U" + RUN;
		// The current and the _OLD tool are checked against the same invoice. Index i also picks
		// each one's process definition t28ust + i + RUN and its expected administrators.
		List<Class<?>> tools = List.of(com.talrarex.util.extension.P0031.ProcesObieguFaktur.UstalenieSposobuObslugiFaktury.class,
				com.talrarex.util.extension.P0031.ProcesObieguFaktur.UstalenieSposobuObslugiFaktury_OLD.class);
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			User user = new User("zl_u" + RUN);
			session.save(user);
			OrganizationalUnit unit = new OrganizationalUnit();
			unit.setSymbol(company);
			session.save(unit);
			OrganizationalUnit office = new OrganizationalUnit();
			office.setSymbol(company + "-K");
			office.setHigherOrganizationalUnit(unit);
			session.save(office);
			Position position = new Position("U" + RUN, "U" + RUN);
			position.setUser(user);
			position.setOrganizationalUnit(office);
			// For each tool's definition three roles are created, and the position holds only
			// kancelariaSpolki. That makes zl_u, in office unit company-K, the expected
			// assignment.
			for (int i = 0; i < tools.size(); i++) {
				for (String role : List.of("ksiegowoscCentralna", "pracownikSpolki", "kancelariaSpolki")) {
					Role held = new Role("t28ust" + i + RUN + "_pkg", "t28ust" + i + RUN, role);
					session.save(held);
					if (role.equals("kancelariaSpolki")) {
						position.getRoles().add(held);
					}
				}
			}
			session.save(position);
		});
		invoiceIndexes();
		// objectid RUN + 7 differs from the RUN used by the box test's process row.
		jdbc.update("insert into processes (id, objectid, version, state) values (?, ?, 0, 1000007)", "p28ust" + RUN, Long.valueOf(RUN) + 7);
		// An earlier invoice F/1 from supplier D28 in the same company. The upper-cased "f/1" of
		// the new invoice matches it, hence the comment starting 'Faktura o tym numerze'.
		jdbc.update("insert into pm_idx_zlom_fak (processid, nrfak, spolka, dostawca, datfak) values (?, 'F/1', ?, 'D28', '2026-01-03')",
				"p28ust" + RUN, company);
		jdbc.execute("create table if not exists \"procFakDefVatCode\" (vatrate varchar(10), idfak varchar(20), vatcode varchar(20))");
		jdbc.execute("create table if not exists \"typDostawy_idFaktury\" (\"idFaktury\" varchar(20), spolka varchar(20), \"typDostawy\" varchar(20))");
		jdbc.update("delete from \"procFakDefVatCode\" where idfak = 'FZ28'");
		// The delete before the insert keeps exactly one VAT code row for rate 23 and type FZ28.
		jdbc.update("insert into \"procFakDefVatCode\" values ('23', 'FZ28', 'V23')");
		// 123 gross, 100 net and 23 VAT, which is 23% of net and gives t1procpodatku "23" and code
		// V23. datfak 2026-01-15 plus warplat 30 days gives the expected termplat 2026-02-14.
		Map<String, Object> invoice = new HashMap<>(Map.of("kwbrutto", 123.0, "kwnetto", 100.0, "kwvat", 23.0, "nrfak", "f/1", "datfak", "2026-01-15",
				"dostawca", "D28", "spolka", company, "waluta", "EUR", "warplat", "30", "idfak", "FZ28"));
		for (String field : List.of("nipodb", "nipdost", "t3jednomiary", "t3ilosc", "t3cenajednnetto", "t3wartoscnetto", "t3typlinii", "t3kodvat",
				"kodpracownika", "invoiceCredit", "nrreffak", "termplat", "kierunek", "assignment", "t1procpodatku", "t1kodvat", "datwplywu")) {
			invoice.put(field, "");
		}
		invoice.put("kurs", 0.0);
		// The EUR rate 4.3 for this company, dated before the invoice, is the expected kurs.
		bindIfs("ifs28ust", "insert into CURRENCY_RATE values ('" + company + "', 'EUR', DATE '2026-01-01', 4.3)");
		try {
			for (int i = 0; i < tools.size(); i++) {
				Map<String, Object> context = run("t28ust" + i + RUN, tools.get(i), invoice, "processId", "activityId", "transaction");
				assertEquals(List.of("F/1", 4.3, "2026-02-14", "23", "V23", "3", "zl_u" + RUN), List.of(context.get("nrfak"), context.get("kurs"),
						context.get("termplat"), context.get("t1procpodatku"), context.get("t1kodvat"), context.get("kierunek"), context.get("assignment")));
				assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ? and comment like 'Faktura o tym numerze%'",
						Integer.class, lastProcessId));
				// One row per run in pm_cust_processfakid for the new process.
				assertEquals(1, jdbc.queryForObject("select count(*) from pm_cust_processfakid where processid = ?", Integer.class, lastProcessId));
			}
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
		// an invoice without its amounts goes to the administrators, with the error on its process
		invoice.remove("kwbrutto");
		for (int i = 0; i < tools.size(); i++) {
			Map<String, Object> context = run(tools.get(i), invoice, "processId", "activityId", "transaction");
			assertEquals(List.of("2", List.of("invoiceadmin;root", "fakadmin;root").get(i)), List.of(context.get("kierunek"), context.get("assignment")));
			assertEquals(1, jdbc.queryForObject("select count(*) from pm_comments where processid = ?", Integer.class, lastProcessId));
		}
	}

	/** Binds IFSResource to a new H2 database in MODE=Oracle of the name, with the tables of schema/ifs/ifs.sql and the given SQL run. */
	private static void bindIfs(String name, String sql) {
		// Each name gives its own in-memory database, kept alive by DB_CLOSE_DELAY=-1. The schema
		// script runs first, so the given SQL can use its tables.
		JdbcDataSource ifs = new JdbcDataSource();
		ifs.setURL("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(new ClassPathResource("schema/ifs/ifs.sql")), ifs);
		new JdbcTemplate(ifs).execute(sql);
		// Binds into the builder activated in start(). Callers unbind in a finally block.
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/IFSResource", ifs);
	}

	@Test
	void postedInvoicesChooserListsTheSuppliersPostedInvoicesOfTheCompanyByDateAndFiltersThemByNumberAndProcess() {
		invoiceIndexes();
		String supplier = "D" + RUN;
		// F/0's date is in another format: it is listed first, as one without a date
		for (List<String> invoice : List.of(List.of("F/2", "2026-02-01", "Tak"), List.of("F/1", "2026-01-15", "Tak"), List.of("F/3", "2026-01-10", "Nie"),
				List.of("F/0", "15.01.2026", "Tak"))) {
			// an invoice process, through the tool of its accounting path
			run(com.talrarex.util.extension.P0031.ProcesObieguFaktur.PobranieDanychDotSciezkiAkcKsiegowej.class, Map.of("spolka", "ZL", "t3pseudo", "KOR",
					"t3typlinii", "", "ksiegowy", "zl_ks", "nrfak", invoice.get(0), "datfak", invoice.get(1), "kwbrutto", "100", "waluta", "PLN",
					"procName", "P-" + invoice.get(0)), "processId", "activityId", "transaction");
			// The index row ties the new process to company ZL, the supplier D + RUN and its
			// posted flag.
			jdbc.update("insert into pm_idx_zlom_fak (processid, spolka, dostawca, fakturazaksiegowana) values (?, 'ZL', ?, ?)", lastProcessId, supplier,
					invoice.get(2));
		}
		List<Map<String, String>> rows = choose("ProcesObieguFaktur.DATA_CHOOSER_FakturyZaksiegowane", Map.of("spolka", "ZL", "dostawca", supplier));
		assertEquals(List.of("F/0", "F/1", "F/2"), rows.stream().map(row -> row.get("nrfak")).toList());
		assertEquals(List.of("100", "PLN"), List.of(rows.get(0).get("kwbrutto"), rows.get(0).get("waluta")));
		// "f/2*" is lower case with a trailing asterisk and still selects only F/2.
		assertEquals(List.of("F/2"), choose("ProcesObieguFaktur.DATA_CHOOSER_FakturyZaksiegowane", Map.of("spolka", "ZL", "dostawca", supplier,
				"nrfak", "f/2*")).stream().map(row -> row.get("nrfak")).toList());
		// the process's number is matched against its name
		assertEquals(List.of("F/1"), choose("ProcesObieguFaktur.DATA_CHOOSER_FakturyZaksiegowane", Map.of("spolka", "ZL", "dostawca", supplier,
				"nrProcesu", "p-f/1")).stream().map(row -> row.get("nrfak")).toList());
		// Another supplier gives no rows.
		assertTrue(choose("ProcesObieguFaktur.DATA_CHOOSER_FakturyZaksiegowane", Map.of("spolka", "ZL", "dostawca", "D-" + RUN)).isEmpty());
	}

	@Test
	void advancesChooserGivesTheEmployeesRequestsReadyForSettlementWithTheirAdvanceFromIfsInPln() throws Exception {
		jdbc.update("insert into pm_cust_wnioski_zal_del (id_wniosku, typ_pk, nr_pk) values (?, 'PK', ?)", "Z" + RUN, "7" + RUN);
		// the advance request, registered in IFS by its tool
		run(com.talrarex.util.extension.P0031.wnioskiZalDel.P0031PaymentRegistration.class, Map.of("idWniosku", "Z" + RUN, "typPk", "", "nrPk", "",
				"dzialanie", "", "status", "", "t1_kraj", "Niemcy"), "transaction", "processId", "activityId");
		jdbc.execute("create table if not exists pm_idx_wniosekzaldel (processid varchar(255), status varchar(255), idpracownika varchar(255),"
				+ " spolka varchar(255))");
		// Status 'Gotowy do rozliczenia' for employee zl_z + RUN in ZL, the state the chooser
		// lists.
		jdbc.update("insert into pm_idx_wniosekzaldel values (?, 'Gotowy do rozliczenia', ?, 'ZL')", lastProcessId, "zl_z" + RUN);
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zlom_roz_del', 'Formularz, dane zaliczki', ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query",
				"select VOUCHER_NO as NRPK, VOUCHER_TYPE as TYPPK, KWOTA, WALUTA, SERIAZALICZKI from ZAL28");
		// The advance of -250 PLN in series S1 under voucher PK 7 + RUN. At rate 1.0 for PLN,
		// kwotaZaliczkiwPln is also -250.
		bindIfs("ifs28zal", "create table ZAL28 (VOUCHER_TYPE varchar(9), VOUCHER_NO varchar(20), COMPANY varchar(20), LEDGER_ITEM_SERIES_ID varchar(20),"
				+ " KWOTA varchar(20), WALUTA varchar(9), SERIAZALICZKI varchar(20)); insert into ZAL28 values ('PK', '7" + RUN + "', 'ZL', 'DZ-PR1',"
				+ " '-250', 'PLN', 'S1')");
		try {
			List<Map<String, String>> rows = choose("RozliczenieDelegacji.DATA_CHOOSER_id_zal", Map.of("idpracd", "zl_z" + RUN, "spolka", "ZL",
					"dataksie", "2026-01-15"));
			assertEquals(1, rows.size());
			assertEquals(List.of("Z" + RUN, "Niemcy", "-250", "PLN", "1.0", "-250", "S1"), List.of(rows.get(0).get("idWniosku"), rows.get(0).get("t1_kraj"),
					rows.get(0).get("kwotaZaliczki"), rows.get(0).get("walutaZaliczki"), rows.get(0).get("kursWaluty"), rows.get(0).get("kwotaZaliczkiwPln"),
					rows.get(0).get("seriaZaliczki")));
			// without the employee there is nothing to choose
			assertTrue(choose("RozliczenieDelegacji.DATA_CHOOSER_id_zal", Map.of("spolka", "ZL")).isEmpty());
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
	}

	@Test
	void preparerChooserGivesEachPersonOnceWithAllHisPositionsAndUnitsAndTheDelegationConsultantChooserFindsHimByName() {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			User user = new User("zl_p" + RUN);
			user.setFirstName("Ola");
			user.setLastName("Wit" + RUN);
			session.save(user);
			// Two units, "Dzial IT" and "IT", each with one position. Both positions are given to
			// zl_p through SQL below.
			for (String n : List.of("1", "2")) {
				OrganizationalUnit unit = new OrganizationalUnit();
				unit.setName("1".equals(n) ? "Dzial IT" : "IT");
				unit.setSymbol("P" + RUN + n);
				session.save(unit);
				Position position = new Position("Stanowisko " + n, "P" + RUN + n);
				position.setOrganizationalUnit(unit);
				session.save(position);
			}
		});
		for (String n : List.of("1", "2")) {
			jdbc.update("update pm_positions set userid = (select objectid from usertable where userid = ?) where positionsymbol = ?", "zl_p" + RUN,
					"P" + RUN + n);
		}
		// One row for the person, with both positions and both units joined by ", ". The leading
		// asterisk and lower case in the criterion still match Wit + RUN.
		assertEquals(List.of(Map.of("imieNazwisko", "Ola Wit" + RUN, "stanowisko", "Stanowisko 1, Stanowisko 2", "jednostkaOrganizacyjna",
				"Dzial IT, IT")), choose("archRejPudel.P0031DataChooserOsobaPrzygotowujaca", Map.of("imieNazwisko", "*wit" + RUN)));
		assertTrue(choose("archRejPudel.P0031DataChooserOsobaPrzygotowujaca", Map.of("imieNazwisko", "*nikt" + RUN)).isEmpty());
		// This chooser takes the typed text from the GetDataChooserContentServlet_parameter_query
		// key and shows "Last First".
		assertEquals(List.of(Map.of("Login", "zl_p" + RUN, "NazwiskoImie", "Wit" + RUN + " Ola")), choose("RozliczenieDelegacji.P0031DataChooserKonsultant",
				Map.of("GetDataChooserContentServlet_parameter_query", "wit" + RUN)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void otherExpensesChooserGivesThePseudocodesOfIfsWithTheEmployeesNumberAsTheirUnsetHandler() throws Exception {
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			User user = new User("zl_e" + RUN, "secret");
			user.setNumber("E" + RUN);
			root.getBean(UserDao.class).save(user);
		});
		jdbc.update("insert into pm_cust_zlomrex_queries (query_group, name, query) values ('zlom_fak', 'Tab linie faktur, pseudokody', ?)"
				+ " on conflict (query_group, name) do update set query = excluded.query",
				"select PSEUDO_CODE, CODE_J, count(*) over () as COUNT from PS28 where PSEUDO_CODE like '@klucz@' order by PSEUDO_CODE");
		// KOR1 has the handler WYBIERZ and KOR2 has J7. INNY does not match KOR*.
		bindIfs("ifs28ps", "create table PS28 (PSEUDO_CODE varchar(20), CODE_J varchar(20)); insert into PS28 values ('KOR1', 'WYBIERZ'), ('KOR2', 'J7'),"
				+ " ('INNY', 'WYBIERZ')");
		try {
			List<String> handlers = new java.util.ArrayList<>();
			for (String employee : List.of("zl_e" + RUN, "zl_nikt" + RUN)) {
				// Called directly, not through choose, because this chooser needs colName
				// "pseudokody" in the second map.
				List<Map<String, String>> rows = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(
						"com.talrarex.util.extension.P0031.RozliczenieDelegacji.DATA_CHOOSER_TabelaWydatkowPozostalych", "getDataChooserResult",
						new Object[] { 0, 20, "", "ASC", new HashMap<>(Map.of("GetDataChooserContentServlet_parameter_query", "KOR*", "spolka", "ZL",
								"idpracd", employee)), new HashMap<>(Map.of("colName", "pseudokody")) },
						new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
				// Handlers of both employees in one list, in the order of the employees and then
				// of the rows.
				rows.forEach(row -> handlers.add(row.get("CODE_J")));
			}
			// an employee that the system does not know leaves the handler to be chosen
			assertEquals(List.of("E" + RUN, "J7", "WYBIERZ", "J7"), handlers);
		} finally {
			new javax.naming.InitialContext().unbind("java:comp/env/IFSResource");
		}
	}

	@Test
	void invoiceLinesServletGivesTheNpzLinesOfTheProcesssAccountingVerificationAndNoneOfAnotherTask() throws Exception {
		String process = "t28tab" + RUN;
		// Three invoice lines: one PZ line of 10.5 and two NPZ lines with KOR1 and KOR2.
		Map<String, Object> variables = Map.of("t3typlinii", "PZ;NPZ;NPZ", "t3pseudo", ";KOR1;KOR2", "t3wartoscnetto", "10.5;20.5;30.5");
		// Activity w6, a route whose name starts with "6.", leads straight on to w7. The started
		// process therefore waits at w7 with w6 behind it.
		upload(process + "_pkg", "<WorkflowProcess Id='" + process + "' Name='zlom_fak'><DataFields>" + fields(variables) + "</DataFields><Activities>"
				+ "<Activity Id='w6' Name='6. Weryfikacja księgowa'><Route/></Activity>"
				+ "<Activity Id='w7' Name='7'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='w6' To='w7'/></Transitions></WorkflowProcess>");
		String processId = startProcess(process, variables);
		String lines = invoiceLines(processId, "6");
		// KOR1 and 30.5 of the NPZ lines are in the answer, the PZ line's 10.5 is not.
		assertTrue(lines.contains("\"KOR1\"") && lines.contains("\"30.5\"") && !lines.contains("10.5"), lines);
		// Task number 4 has no activity in this process, so no lines come back.
		assertFalse(invoiceLines(processId, "4").contains("KOR1"));
	}

	/**
	 * Posts the process id and the task number nrZad to the servlet and returns the response text.
	 */
	private static String invoiceLines(String processId, String task) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/P0031ProcFak_getTabFak");
		request.setParameters(Map.of("ProcessId", processId, "nrZad", task));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new com.talrarex.servlet.extension.P0031ProcFak_getTabFak().doPost(request, response);
		return response.getContentAsString();
	}

	/** The archive class "Faktury zakupu" (its indexes as the tools name them) and a document of it with the values; its file's id. */
	private static long invoice(Map<String, String> values) {
		// Each call makes sure the class has all thirteen indexes, whichever of them the caller
		// fills.
		long classId = documentClass("Faktury zakupu", List.of("Kod pracownika", "Faktura zaksięgowana", "Faktura rozliczona", "Spółka", "Dostawca",
				"Nazwa dostawcy", "Data faktury", "Kwota brutto", "Waluta", "Nr faktury", "Kod kreskowy", "Pudło", "Data PK"));
		// Inserts the file row and reads back its id in one statement.
		long fileId = jdbc.queryForObject("insert into pm_files (id, filename, docclassid) values (nextval('pm_files_id_seq'), 'f.pdf', ?) returning id",
				Long.class, classId);
		String columns = "fileid";
		String marks = "?";
		List<Object> arguments = new java.util.ArrayList<>(List.of(fileId));
		// Builds one column and one placeholder per value. Two values give "fileid, idx000<id1>,
		// idx000<id2>" and "?, ?, ?", with the file id first among the arguments.
		for (Map.Entry<String, String> value : values.entrySet()) {
			columns += ", idx000" + indexId(classId, value.getKey());
			marks += ", ?";
			arguments.add(value.getValue());
		}
		// Each class has its own index table pm_idx000 followed by the class id.
		jdbc.update("insert into pm_idx000" + classId + " (" + columns + ") values (" + marks + ")", arguments.toArray());
		return fileId;
	}

	/** The archive class of the name, in a directory on disk, with text indexes of the names (made where missing); its id. */
	private static long documentClass(String name, List<String> indexes) {
		// Runs in a transaction so the class and its indexes are stored before the caller uses the
		// id.
		return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> {
			DocumentClass documentClass = ServiceFactory.getDocumentClassService().getDocumentClass(name);
			if (documentClass == null) {
				try {
					// The directory name carries RUN and the length of the class name.
					Directory directory = ArchiveTestContext.directory(root, "t28-" + RUN + name.length());
					documentClass = new DocumentClass();
					documentClass.setName(name);
					documentClass.setDirectory(directory);
					ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
				} catch (Exception e) {
					// The exception is wrapped because the callback cannot throw checked
					// exceptions.
					throw new IllegalStateException(e);
				}
			}
			List<String> names = jdbc.queryForList("select name from pm_docclass_index where docclassid = ?", String.class, documentClass.getId());
			for (String index : indexes) {
				// Only missing indexes are added, so calling again with the same names changes
				// nothing.
				if (!names.contains(index)) {
					ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(),
							DocumentClassIndex.builder().name(index).type(IndexType.STRING).build());
				}
			}
			return documentClass.getId();
		});
	}

	private static long indexId(long classId, String name) {
		// Fails with an exception if the class has no index of that name.
		return jdbc.queryForObject("select id from pm_docclass_index where docclassid = ? and name = ?", Long.class, classId, name);
	}

	private static String indexValue(long fileId, String name) {
		// Finds the class through the file, then reads the index column idx000<index id> from that
		// class's table.
		long classId = jdbc.queryForObject("select docclassid from pm_files where id = ?", Long.class, fileId);
		return jdbc.queryForObject("select idx000" + indexId(classId, name) + " from pm_idx000" + classId + " where fileid = ?", String.class, fileId);
	}

	/**
	 * Runs the tool as the first activity of a process whose fields hold the given values, through the
	 * engine's Java class tool agent with the transaction, process and activity in the tool's order (a parameter that names a field
	 * is INOUT; a Double or Long value makes a FLOAT or INTEGER field), and gives the context after it.
	 */
	private static Map<String, Object> run(Class<?> tool, Map<String, Object> variables, String... engineValues) {
		// A new definition id for each call, so processes and role lookups of different runs do
		// not share a definition.
		return run("t28" + System.nanoTime() % 100000000, tool, variables, engineValues);
	}

	/** As run, in a process of the given definition id (its package is the id with "_pkg"). */
	private static Map<String, Object> run(String process, Class<?> tool, Map<String, Object> variables, String... engineValues) {
		String[] parameters = new String[engineValues.length];
		for (int i = 0; i < engineValues.length; i++) {
			// A name that is also a key of variables becomes " INOUT". With "processId",
			// "activityId", "akcja" and akcja in the map, this gives "processId", "activityId",
			// "akcja INOUT".
			parameters[i] = engineValues[i] + (variables.containsKey(engineValues[i]) ? " INOUT" : "");
		}
		upload(process + "_pkg", toolProcess(process, fields(variables), tool.getName(), parameters));
		String processId = startProcess(process, variables);
		// Stored before the context is read, so assertions that follow can query this process's
		// rows.
		lastProcessId = processId;
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}
}
