/*
 * Drives the process finder and several Struts actions of the root context against a live engine
 * and database. start launches a local document server on a free port holding one invoice text
 * file, then opens the context and uploads two packages. It creates two plain processes and one
 * invoice process, and builds index tables plus a processtypestable row for the invoice
 * definition. The plain definition's index rows are inserted by hand, one of them naming a process
 * id that does not exist. Requests pass through one ActionServlet that run creates on first use,
 * and stop drops the tables and destroys it.
 */
package com.valdador.pwfl.workflow.process.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.struts.action.ActionServlet;
import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import standin.docserver.DocumentServerStandIn;

/**
 * The process finder of the root context finds a definition's processes by the values in its index
 * table, which 009_com's invoice actions close activities by; the invoice process's search link
 * finds the FarmFrites process of an invoice through the advanced search; the activity page opens
 * an activity for its user, after the invoice's label print.
 */
class ProcessFinderImplTest {

	/**
	 * nanoTime modulo 100000000 keeps the id short and specific to the run. It is also part of
	 * table names, so it must stay usable in an SQL identifier.
	 */
	private static final String PROCESS = "h27" + System.nanoTime() % 100000000;
	private static XmlWebApplicationContext root;
	private static MockServletContext servletContext;
	private static String first;
	private static String second;
	private static ActionServlet struts;
	private static String invoiceProcess;
	private static DocumentServerStandIn documentServer;
	private static Path documents;

	@BeforeAll
	static void start() throws Exception {
		documents = Files.createTempDirectory("docserver");
		Files.createDirectory(documents.resolve("documents"));
		Files.writeString(documents.resolve("documents/F-7.txt"), "InvNo:FV/7\n");
		// Port 0 asks the system for a free port. The socket is closed before the server uses that
		// port, and the system property passes its URL on.
		try (ServerSocket socket = new ServerSocket(0)) {
			documentServer = new DocumentServerStandIn(socket.getLocalPort(), documents.toString());
			System.setProperty("docserver.url", "http://localhost:" + socket.getLocalPort());
		}
		// docserver.url is set before the context is opened.
		documentServer.start();
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		servletContext = (MockServletContext) root.getServletContext();
		// Registers the root context under the standard attribute so the Struts servlet and its
		// actions can find it through the servlet context.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "' Name='Invoice'><DataFields>"
				+ "<DataField Id='Id_dokumentu' Name='Id_dokumentu'><DataType><BasicType Type='STRING'/></DataType></DataField>"
				+ "<DataField Id='Kwota' Name='Kwota'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>"
				+ "<Activities><Activity Id='check' Name='Check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		// Builds one STRING data field per INVOICE name for the second package's definition.
		String fields = "";
		for (String field : INVOICE) {
			fields += "<DataField Id='" + field + "' Name='" + field + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		}
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='FarmFrites' Name='ff'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "f' Name='Invoice'><DataFields>" + fields + "</DataFields>"
				+ "<Activities><Activity Id='check' Name='Check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		first = create();
		second = create();
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		// Index table for the invoice definition, with processid plus one varchar column per
		// INVOICE name. The processtypestable row maps the definition id to that table under a
		// nanoTime key.
		jdbc.execute("create table pm_idx_" + PROCESS + "f (processid varchar(255), " + String.join(" varchar(255), ", INVOICE) + " varchar(255))");
		jdbc.update("insert into processtypestable values (?, ?, ?)", System.nanoTime(), PROCESS + "f", "pm_idx_" + PROCESS + "f");
		ProcessBuilderDefinition invoice = new ProcessBuilderDefinition();
		invoice.setPackageId("FarmFrites");
		invoice.setProcessDefId(PROCESS + "f");
		invoice.setCreator("admin");
		// These values feed the search-link test, which expects the invoice number, the document
		// id and a decree line built from the account, cost, project and amount fields.
		invoice.setVariables(Map.of("Id_dokumentu", PROCESS, "Nr_faktury", "FV/9", "Konto", "K-400", "MPK", "M10", "Subkonto", "S1", "Projekt", "P1",
				"Proc", "100", "Kwota", "250;"));
		invoiceProcess = ServiceFactory.getProcessService().createProcess(invoice);
		// Index table for the plain definition. Row 3 pairs FV/1 with the process id gone, which
		// has no process, so a lookup by FV/1 must drop it.
		jdbc.execute("create table pm_idx_" + PROCESS + " (id bigint, processid varchar(255), id_dokumentu varchar(255), kwota varchar(64))");
		jdbc.update("insert into pm_idx_" + PROCESS + " values (1, ?, 'FV/1', '10'), (2, ?, 'FV/2', '20'), (3, 'gone', 'FV/1', '30')", first, second);
	}

	/**
	 * Declared after start but, as a static field, set when the class loads, before start runs.
	 */
	private static final String[] INVOICE = { "Id_dokumentu", "Nr_faktury", "Konto", "MPK", "Subkonto", "Projekt", "Proc", "Kwota" };

	@AfterAll
	static void stop() {
		// Drops this run's two index tables and the processtypestable row that points at the
		// invoice one.
		new JdbcTemplate(root.getBean(DataSource.class)).execute("drop table pm_idx_" + PROCESS);
		new JdbcTemplate(root.getBean(DataSource.class)).execute("drop table pm_idx_" + PROCESS + "f");
		new JdbcTemplate(root.getBean(DataSource.class)).update("delete from processtypestable where processtypename = ?", PROCESS + "f");
		struts.destroy();
		root.close();
	}

	private static String create() {
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(PROCESS + "_pkg");
		definition.setProcessDefId(PROCESS);
		definition.setCreator("admin");
		definition.setVariables(Map.of());
		return ServiceFactory.getProcessService().createProcess(definition);
	}

	@Test
	void processesAreFoundByTheirIndexValuesWithThoseValues() {
		// FV/1 matches rows 1 and 3, but only row 1's process exists. So one process is returned,
		// and it carries row 1's Kwota value, 10.
		List<Process> found = FinderFactory.getProcessFinder().findByIndexes(PROCESS, Map.of("Id_dokumentu", "FV/1"));
		assertEquals(List.of(first), found.stream().map(Process::getProcessId).toList());
		assertEquals("10", found.get(0).getIndexValue("Kwota"));
		// FV/9 is stored only in the invoice table, not in this definition's, so nothing is found.
		assertEquals(List.of(), FinderFactory.getProcessFinder().findByIndexes(PROCESS, Map.of("Id_dokumentu", "FV/9")));
		// The id-only lookup matches row 2 by its Kwota value and returns second.
		assertEquals(List.of(second), FinderFactory.getProcessFinder().findProcessIdsByIndexes(PROCESS, Map.of("Kwota", "20")));
	}

	@Test
	void aPaidInvoiceOfNoProcessIsNotClosed() throws Exception {
		// No process has this document id, so the action answers false.
		assertEquals("false", struts("/ClosePaidProcess.do", "Id_dokumentu", "FV/none"));
	}

	@Test
	void aBookedInvoiceClosesItsAccountingApprovalOnceAsTheSchedulersUser() throws Exception {
		// The definition id ObFaktury is fixed, so its index table and processtypestable row have
		// fixed names and are removed in finally.
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_ob' Name='ob'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='ObFaktury' Name='Invoice'><DataFields>"
				+ "<DataField Id='Id_dokumentu' Name='Id_dokumentu'><DataType><BasicType Type='STRING'/></DataType></DataField>"
				+ "<DataField Id='Status' Name='Status'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>"
				+ "<Activities><Activity Id='Zatwierdzenie_ksiegowe' Name='Booking'><Implementation><No/></Implementation></Activity>"
				+ "<Activity Id='paid' Name='Paid'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='Zatwierdzenie_ksiegowe' To='paid'/></Transitions></WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		// Drops any table left by an earlier run before updateDataBaseAfterSharkPackageUpdate
		// prepares the database for the new package.
		jdbc.execute("drop table if exists pm_idx_obfaktury");
		XpdlTools.updateDataBaseAfterSharkPackageUpdate(PROCESS + "_ob");
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(PROCESS + "_ob");
		definition.setProcessDefId("ObFaktury");
		definition.setCreator("admin");
		definition.setVariables(Map.of("Id_dokumentu", PROCESS, "Status", "Nowa"));
		String booked = ServiceFactory.getProcessService().createProcess(definition);
		try {
			// The first call closes the booking activity and changes Status. A second call finds
			// nothing left to close and answers false.
			assertEquals("true", struts("/CloseBookProcess.do", "Id_dokumentu", PROCESS));
			assertEquals("Zaksiegowana", ServiceFactory.getProcessService().getProcessContext(booked).get("Status"));
			assertEquals("false", struts("/CloseBookProcess.do", "Id_dokumentu", PROCESS));
		} finally {
			jdbc.execute("drop table pm_idx_obfaktury");
			jdbc.update("delete from processtypestable where processtypename = 'ObFaktury'");
		}
	}

	@Test
	void theSearchLinkGivesTheDecreeAndActivitiesOfTheInvoicesProcessOrSaysItFoundNone() throws Exception {
		// The answer starts with the invoice number and document id, then a decree line built from
		// the process variables and a history line with the activity name.
		String found = struts("/SearchProcessLink.do", "procDefId", PROCESS + "f", "Id_dokumentu", PROCESS);
		assertEquals(true, found.startsWith("Nr_faktura:FV/9\nId_dokumentu:" + PROCESS + "\nDekret0:400;10;S1;P1;100;250\nHistor0:Check;20"), found);
		// An unknown document id gives a fixed first line instead of data.
		assertEquals(" Nie mozna znalesc procesu ", struts("/SearchProcessLink.do", "procDefId", PROCESS + "f", "Id_dokumentu", "none").lines()
				.findFirst().get());
	}

	@Test
	void theUsersActivityOpensOnItsPageAfterTheInvoicesLabelIsPrintedAndAnotherUserIsToldWhyNot() throws Exception {
		// The invoice process has a single activity, whose id is read straight from the activities
		// table.
		String activityId = new JdbcTemplate(root.getBean(DataSource.class)).queryForObject("select id from activities where processid = ?",
				String.class, invoiceProcess);
		// The print action runs as admin for document F-7, the file the local server holds. It
		// forwards to the activity page with the activity and the process variables as request
		// attributes.
		MockHttpServletRequest request = request("/PrintProcessFF.do", "admin", "Id_dokumentu", "F-7", "processKey", invoiceProcess,
				"activityId", activityId);
		assertEquals("/WEB-INF/jsp/activity/procesActivity.jsp", run(request).getForwardedUrl());
		assertEquals(List.of("Check", "FV/9"), List.of(((Activity) request.getAttribute("activity")).getName(),
				((Map<?, ?>) request.getAttribute("variables")).get("Nr_faktury")));
		// The print is recorded in printed.txt as the document id and user.
		assertEquals("F-7;admin\n", Files.readString(documents.resolve("printed.txt")));
		// A user who is not the assignee gets an error attribute and no activity attribute.
		MockHttpServletRequest refused = request("/ProcesActivity.do", "nobody", "processKey", invoiceProcess, "activityId", activityId);
		run(refused);
		assertEquals(List.of(true, false), List.of(refused.getAttribute("error") != null, refused.getAttribute("activity") != null));
	}

	/**
	 * Parameters come in name, value pairs, so their count must be even. user goes into the
	 * session as username and may be null.
	 */
	private static MockHttpServletRequest request(String path, String user, String... parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", path);
		request.setServletPath(path);
		request.getSession().setAttribute("username", user);
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	/**
	 * Runs a request with no session user and returns the response body as text.
	 */
	private static String struts(String path, String... parameters) throws Exception {
		return run(request(path, null, parameters)).getContentAsString();
	}

	/**
	 * The servlet is created and initialized on the first request and then kept for the rest of
	 * the class. It reads its Struts config through the mock servlet context.
	 */
	private static MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
		if (struts == null) {
			MockServletConfig config = new MockServletConfig(servletContext, "action");
			config.addInitParameter("config", "/WEB-INF/struts-config.xml");
			struts = new ActionServlet();
			struts.init(config);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		struts.service(request, response);
		return response;
	}
}
