/*
 * Starts the root context, mounts an Axis servlet on its servlet context behind a JDK HttpServer
 * on a free loopback port, uploads one workflow package of six process definitions built as XPDL
 * strings, and points ArchiveTools' static WSDL addresses at that server. The archive test goes
 * client → HTTP server → Axis → ReleaseService. The other tests start processes from the package
 * through ServiceFactory and check the process context, delegation rows, opened activities or mail
 * caught by a GreenMail SMTP server. RUN prefixes every package, process, user and most role
 * names, so runs sharing one database stay apart.
 */
package com.talrarex.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import com.talrarex.directorymonitor.ArchiveTools;
import com.talrarex.util.Authorization;
import com.talrarex.util.extension.P0047.rozmowyOkresowe.P0047AcceptTask;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.talrarex.database.UserDelegationsTable;
import com.valdador.client.automatictask.paralleltask.Executor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.axis.transport.http.AxisServlet;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.utilities.MiscUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The archive and parallel-task jobs that need the root context: the archive web service as 022's ArchiveTools
 * reaches it (web.xml's Axis servlet on the root context, behind a small HTTP server of the test,
 * the JDK's, at the path that ArchiveTools names), and 012's parallel-task tool run by the engine.
 */
class ReleaseServiceTest {

	/**
	 * "rel" plus the first 12 hex digits of a random UUID with its dashes removed, so always 15
	 * characters.
	 */
	private static final String RUN = "rel" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	private static XmlWebApplicationContext context;
	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		context = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		// Axis is initialised against the same servlet context as the root context.
		MockServletContext servletContext = (MockServletContext) context.getServletContext();
		AxisServlet axis = new AxisServlet();
		axis.init(new MockServletConfig(servletContext, "AxisServlet"));
		// Port 0 picks a free port, read back later from getAddress(); a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Each HTTP exchange is rebuilt as a mock servlet request, run through the Axis servlet,
		// and the mock response is copied back onto the exchange.
		server.createContext("/PlusWorkflow/services/", exchange -> {
			MockHttpServletRequest request = new MockHttpServletRequest(servletContext, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
			// Splits the path the way a container would: for a request to the ReleaseService
			// endpoint, the path info is what follows the prefix, "/ReleaseService".
			request.setServletPath("/PlusWorkflow/services");
			request.setPathInfo(exchange.getRequestURI().getPath().substring("/PlusWorkflow/services".length()));
			request.setQueryString(exchange.getRequestURI().getQuery());
			// The raw query also becomes a parameter name with an empty value, so "?wsdl" shows up
			// as a "wsdl" parameter, as it would from a real container.
			if (exchange.getRequestURI().getQuery() != null) {
				request.addParameter(exchange.getRequestURI().getQuery(), "");
			}
			exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> request.addHeader(name, value)));
			request.setContentType(exchange.getRequestHeaders().getFirst("Content-Type"));
			// The whole body, the SOAP envelope, is read before the servlet runs, because the mock
			// request takes its content as a byte array.
			request.setContent(exchange.getRequestBody().readAllBytes());
			// The request reports the port the client actually used.
			request.setServerPort(exchange.getLocalAddress().getPort());
			MockHttpServletResponse response = new MockHttpServletResponse();
			try {
				axis.service(request, response);
			} catch (Exception e) {
				// HttpHandler.handle may only throw IOException, so servlet failures are wrapped.
				throw new IOException(e);
			}
			// Only each header's first value is copied back, since getHeader returns the first.
			response.getHeaderNames().forEach(name -> exchange.getResponseHeaders().add(name, response.getHeader(name)));
			// set replaces any Content-Type already copied in the loop above.
			if (response.getContentType() != null) {
				exchange.getResponseHeaders().set("Content-Type", response.getContentType());
			}
			byte[] body = response.getContentAsByteArray();
			// For HttpExchange, -1 means no body, while 0 would mean a chunked body of unknown
			// length, so an empty response must send -1.
			exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
			// Closing the body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// %1$s is used twice, so String.format(field, "dzial") gives a DataField whose Id and Name
		// are both "dzial".
		String field = "<DataField Id='%1$s' Name='%1$s'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		String formal = "<FormalParameter Id='%1$s' Mode='%2$s'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>";
		StringBuilder fields = new StringBuilder(), formals = new StringBuilder(), actuals = new StringBuilder();
		// For the controller's eight parameters, fields skips the two ending in "Id", so six
		// DataFields are declared, while formals and actuals list all eight.
		for (String[] parameter : new String[][] { { "processId", "IN" }, { "activityId", "IN" }, { "action", "INOUT" }, { "executors", "IN" },
				{ "executor", "INOUT" }, { "buffer", "INOUT" }, { "variables", "IN" }, { "variablesInf", "IN" } }) {
			fields.append(parameter[0].endsWith("Id") ? "" : String.format(field, parameter[0]));
			formals.append(String.format(formal, parameter[0], parameter[1]));
			actuals.append("<ActualParameter>").append(parameter[0]).append("</ActualParameter>");
		}
		StringBuilder mergeFormals = new StringBuilder(), mergeActuals = new StringBuilder();
		// The merge tool takes the first six of those parameters, without variables and
		// variablesInf.
		for (String[] parameter : new String[][] { { "processId", "IN" }, { "activityId", "IN" }, { "action", "INOUT" }, { "executors", "IN" },
				{ "executor", "INOUT" }, { "buffer", "INOUT" } }) {
			mergeFormals.append(String.format(formal, parameter[0], parameter[1]));
			mergeActuals.append("<ActualParameter>").append(parameter[0]).append("</ActualParameter>");
		}
		// Package RUN_pkg holds six processes: RUN (controller only), RUN+"u", RUN+"z", RUN+"m",
		// RUN+"p" and RUN+"r". RUN+"p" runs start → podzial → zadanie → scalanie → podsumowanie.
		// It also has a podzial → podzial loop taken while action != 'merge', and the step to
		// podsumowanie only when action == 'summary'. zadanie's ASSIGNMENT names RUN+"ann" and
		// RUN+"bob". RUN+"r" has one manual activity, oczekiwanie_na_+RUN.
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + RUN + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + RUN + "' Name='parallel'><DataFields>" + fields + String.format(field, "dzial")
				+ String.format(field, "ocena") + "</DataFields><Applications><Application Id='controller' Name='controller'><FormalParameters>"
				+ formals + "</FormalParameters><ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='podzial' Name='podzial'><Implementation>"
				+ "<Tool Id='controller' Type='APPLICATION'><ActualParameters>" + actuals + "</ActualParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='AppClassName' Value='com.valdador.client.automatictask.paralleltask.Controller'/>"
				+ "</ExtendedAttributes></Tool></Implementation></Activity></Activities></WorkflowProcess>"
				+ "<WorkflowProcess Id='" + RUN + "u' Name='urlop'><DataFields>" + String.format(field, "zastepca_podczas_nieobecnosci1")
				+ String.format(field, "osoba_wnioskujaca_o_urlop_login") + String.format(field, "urlop_od") + String.format(field, "do_wlacznie")
				+ "</DataFields><Applications><Application Id='zastepstwo' Name='zastepstwo'><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/></ExtendedAttributes></Application>"
				+ "</Applications><Activities><Activity Id='zastepstwo' Name='zastepstwo'><Implementation><Tool Id='zastepstwo' Type='APPLICATION'>"
				+ "<ActualParameters><ActualParameter>transaction</ActualParameter><ActualParameter>activityId</ActualParameter>"
				+ "<ActualParameter>processId</ActualParameter></ActualParameters><ExtendedAttributes><ExtendedAttribute Name='AppClassName'"
				+ " Value='com.talrarex.util.extension.P0047.urlopy.P0047UstawZastepstwo'/></ExtendedAttributes></Tool></Implementation></Activity>"
				+ "</Activities></WorkflowProcess>"
				+ "<WorkflowProcess Id='" + RUN + "z' Name='urlop'><DataFields>" + String.format(field, "przedsiebiorstwo")
				+ String.format(field, "zatwierdzajacy_login") + "</DataFields><Applications><Application Id='zatwierdzajacy' Name='zatwierdzajacy'>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='zatwierdzajacy' Name='zatwierdzajacy'><Implementation>"
				+ "<Tool Id='zatwierdzajacy' Type='APPLICATION'><ActualParameters><ActualParameter>transaction</ActualParameter>"
				+ "<ActualParameter>activityId</ActualParameter><ActualParameter>processId</ActualParameter></ActualParameters><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='AppClassName' Value='com.talrarex.util.extension.P0047.urlopy.P0047UstawZatwierdzajacego'/>"
				+ "</ExtendedAttributes></Tool></Implementation></Activity></Activities></WorkflowProcess>"
				+ "<WorkflowProcess Id='" + RUN + "m' Name='rozmowa'><DataFields>" + String.format(field, "wykonawca") + String.format(field, "imie")
				+ "</DataFields><Applications><Application Id='mail' Name='mail'><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/></ExtendedAttributes></Application>"
				+ "</Applications><Activities><Activity Id='powiadomienie' Name='powiadomienie'><Implementation><Tool Id='mail' Type='APPLICATION'>"
				+ "<ActualParameters><ActualParameter>transaction</ActualParameter><ActualParameter>activityId</ActualParameter>"
				+ "<ActualParameter>processId</ActualParameter><ActualParameter>wykonawca</ActualParameter></ActualParameters><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='AppClassName' Value='com.talrarex.util.extension.P0047.mailTemplate.P0047MailTemplate'/>"
				+ "</ExtendedAttributes></Tool></Implementation></Activity></Activities></WorkflowProcess>"
				+ "<WorkflowProcess Id='" + RUN + "p' Name='parallel'><DataFields>" + fields + String.format(field, "dzial") + String.format(field, "ocena")
				+ "</DataFields><Participants><Participant Id='realizator' Name='realizator'><ParticipantType Type='ROLE'/></Participant></Participants>"
				+ "<Applications><Application Id='controller' Name='controller'><FormalParameters>" + formals + "</FormalParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application><Application Id='merge' Name='merge'><FormalParameters>" + mergeFormals + "</FormalParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='start' Name='start'><Route/></Activity>"
				+ "<Activity Id='podzial' Name='podzial'><Implementation>"
				+ "<Tool Id='controller' Type='APPLICATION'><ActualParameters>" + actuals + "</ActualParameters><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='AppClassName' Value='com.valdador.client.automatictask.paralleltask.Controller'/></ExtendedAttributes>"
				+ "</Tool></Implementation></Activity><Activity Id='zadanie' Name='zadanie'><Implementation><No/></Implementation><Performer>realizator</Performer>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ASSIGNMENT' Value='" + RUN + "ann;" + RUN + "bob'/>"
				+ "<ExtendedAttribute Name='VariableToProcess_UPDATE' Value='executor'/><ExtendedAttribute Name='VariableToProcess_UPDATE' Value='ocena'/>"
				+ "</ExtendedAttributes></Activity>"
				+ "<Activity Id='scalanie' Name='scalanie'><Implementation><Tool Id='merge' Type='APPLICATION'><ActualParameters>" + mergeActuals
				+ "</ActualParameters><ExtendedAttributes><ExtendedAttribute Name='AppClassName' Value='com.valdador.client.automatictask.paralleltask.Merge'/>"
				+ "</ExtendedAttributes></Tool></Implementation></Activity><Activity Id='podsumowanie' Name='podsumowanie'><Implementation><No/>"
				+ "</Implementation></Activity></Activities><Transitions><Transition Id='p0' From='start' To='podzial'/>"
				+ "<Transition Id='p1' From='podzial' To='zadanie'/>"
				+ "<Transition Id='p2' From='podzial' To='podzial'><Condition>action != 'merge'</Condition></Transition>"
				+ "<Transition Id='p3' From='zadanie' To='scalanie'/><Transition Id='p4' From='scalanie' To='podsumowanie'>"
				+ "<Condition>action == 'summary'</Condition></Transition></Transitions></WorkflowProcess>"
				+ "<WorkflowProcess Id='" + RUN + "r' Name='rozmowy'><DataFields>" + String.format(field, "akcja") + "</DataFields><Activities>"
				+ "<Activity Id='oczekiwanie_na_" + RUN + "' Name='oczekiwanie'><Implementation><No/></Implementation></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		// The uploaded package is synchronised before any test starts processes from it.
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		// startProcess names RUN+"creator" as every process's creator, so that user is saved here
		// once.
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(new User(RUN + "creator", "secret")));
		// Both ArchiveTools fields are static, so every ArchiveTools instance in the tests reaches
		// this server: wsdlURL with "?wsdl" and wsdlURL2 as the bare endpoint.
		String address = "http://localhost:" + server.getAddress().getPort() + "/PlusWorkflow/services/ReleaseService";
		ArchiveTools.wsdlURL = address + "?wsdl";
		ArchiveTools.wsdlURL2 = address;
	}

	@AfterAll
	static void stop() {
		// Stops at once, without waiting for exchanges still running.
		server.stop(0);
		context.close();
	}

	@Test
	void aUserSignsInListsTheClassesAndIndexesAndStoresAFileWithItsIndexValues() throws Exception {
		String user = RUN + "anna";
		Directory directory = new Directory();
		// A fresh temporary directory, with a trailing "/", serves as the device path.
		String devicePath = Files.createTempDirectory("archive").toString() + "/";
		String password = MiscUtilities.passwordDigest("secret");
		// The user and the device are saved in this transaction, but the directory is only filled
		// in here and then saved through createDirectory afterwards.
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			User anna = new User(user, password);
			anna.setActive(true);
			session.save(anna);
			Device device = new Device();
			device.setDeviceName("dev-" + RUN);
			device.setDevicePath(devicePath);
			device.setDeviceSize(1000L);
			device.setDeviceFreeSpace(1000L);
			session.save(device);
			directory.setDirectoryName("dir" + RUN);
			directory.setDirectorySize(100L);
			directory.setDirectoryThreshold(90L);
			directory.setDevice(device);
		});
		context.getBean(ArchiveStorageService.class).createDirectory(directory);
		// createClass must run in a transaction. It gives the class the indexes "number" and
		// "client", in that order.
		Long classId = new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> createClass(directory, "class-" + RUN));
		ArchiveTools tools = new ArchiveTools();
		// A wrong password is refused before the right one succeeds.
		assertFalse(tools.LoginToArchive(user, "wrong"));
		assertTrue(tools.LoginToArchive(user, "secret"));
		// no class may take his documents yet
		assertEquals(List.of(), Arrays.asList(tools.GetClasses()));
		// The right's key ends in the class id; for id 42 it would read
		// System.Archive.DocClasses.42.release. With it granted, the class appears in GetClasses.
		Authorization.addRight("System.Archive.DocClasses." + classId + ".release", user, false);
		assertTrue(Arrays.asList(tools.GetClasses()).contains("class-" + RUN));
		// The indexes come back in their order ids, 0 then 1, as createClass set them.
		assertArrayEquals(new String[] { "number", "client" }, tools.GetIndexes("class-" + RUN));

		Path file = Files.createTempFile("invoice", ".txt");
		Files.writeString(file, "invoice 7");
		// Index values are matched by position to GetIndexes: "F/7" goes to number and "Alfa" to
		// client. Success returns the new file id, which is positive.
		int fileId = tools.AddFileToArchive("class-" + RUN, new String[] { "F/7", "Alfa" }, file.toFile(), "false");
		assertTrue(fileId > 0);
		WfDocument document = new TransactionTemplate(context.getBean(PlatformTransactionManager.class))
				.execute(status -> ServiceFactory.getDocumentService().getDocument((long) fileId));
		assertEquals("F/7", document.getIndexValue("number"));
		assertEquals("Alfa", document.getIndexValue("client"));
		// The class "other-"+RUN doesn't exist yet at this point, since it is created only below,
		// so the call returns -1.
		assertEquals(-1, tools.AddFileToArchive("other-" + RUN, new String[] { "F/8" }, file.toFile(), "false"));
		// a file of a class that he may not add to keeps its values, though he names his own class
		DocumentDefinition other = new DocumentDefinition();
		other.setDocumentClassId(new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> createClass(directory, "other-" + RUN)));
		other.setFileName("other.txt");
		other.setUserName(user);
		other.setInputStream(new ByteArrayInputStream("other".getBytes()));
		// This document is added straight through the document service, not through the archive
		// service, and its file id is then passed on.
		String otherId = String.valueOf(ServiceFactory.getDocumentService().addDocument(other).getFile().getId());
		// Called directly, not over HTTP; the service gives "-1" as a string.
		assertEquals("-1", new ReleaseService().SaveIndeciesInArchive1(user, "class-" + RUN, otherId, new String[] { "F/9", "Beta" }, "true"));
	}

	/**
	 * Starts a process of RUN_pkg with a mutable copy of the variables, since Map.of maps can't be
	 * changed, and returns the new process id.
	 */
	private static String startProcess(String processDefId, Map<String, Object> variables) {
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(RUN + "_pkg");
		definition.setProcessDefId(processDefId);
		definition.setCreator(RUN + "creator");
		definition.setVariables(new java.util.HashMap<>(variables));
		return ServiceFactory.getProcessService().createProcess(definition);
	}

	@Test
	void thePeriodicReviewsAcceptanceCompletesTheWaitingTasksOfTheStageWithItsAction() throws Exception {
		// Process RUN+"r" starts with an empty akcja and waits in its oczekiwanie_na_+RUN
		// activity.
		String processId = startProcess(RUN + "r", Map.of("akcja", ""));
		// The first argument is the activity definition id, and "weryfikacja" is the action the
		// test expects to land in akcja.
		P0047AcceptTask.acceptTask("oczekiwanie_na_" + RUN, "weryfikacja", false, null, null);
		assertEquals("weryfikacja", ServiceFactory.getProcessService().getProcessContext(processId).get("akcja"));
		// Once accepted, the stored function PobierzOczekujaceRO returns no rows for that activity
		// id.
		assertTrue(new JdbcTemplate(context.getBean(DataSource.class)).queryForList("select activityid from PobierzOczekujaceRO(?)", "oczekiwanie_na_" + RUN).isEmpty());
	}

	@Test
	void theControllerToolGivesTheParallelTaskToTheFirstPerformerWithHisShareOfTheValues() throws Exception {
		// executors "anna;jan" and dzial "A;B" are split by position: index 0 gives anna with "A",
		// and index 1 gives jan with "B".
		String processId = startProcess(RUN, Map.of("executors", "anna;jan", "executor", "", "buffer", "", "action", "",
				"variables", "ocena", "variablesInf", "dzial", "dzial", "A;B", "ocena", ""));

		// This local map shadows the static context field within this test.
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		assertEquals("anna", context.get("executor"));
		assertEquals("A", context.get("dzial"));
		assertEquals("", context.get("action"));
		// the buffer keeps each performer's share, for the next run and the merge
		List<Executor> buffer = new ObjectMapper().readValue((String) context.get("buffer"), new TypeReference<List<Executor>>() { });
		// The buffer is a JSON list of Executor, one per performer, in the executors' order.
		assertEquals(List.of("anna", "jan"), buffer.stream().map(Executor::getUserId).toList());
		assertEquals("B", buffer.get(1).getVariablesInf().get("dzial"));
	}

	@Test
	void theParallelTaskOfTwoPerformersMergesTheirValuesOnceBothAccepted() throws Exception {
		// Both performers must exist as active users before their tasks are assigned.
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			for (String performer : new String[] { RUN + "ann", RUN + "bob" }) {
				User user = new User(performer, "secret");
				user.setActive(true);
				session.save(user);
			}
		});
		// The package's roles are synchronised in their own transaction before the process starts.
		new TransactionTemplate(context.getBean(PlatformTransactionManager.class))
				.executeWithoutResult(status -> ServiceFactory.getRoleService().syncRolesWithPackage(RUN + "_pkg"));
		String processId = startProcess(RUN + "p", Map.of("executors", RUN + "ann;" + RUN + "bob", "executor", "", "buffer", "", "action", "",
				"variables", "ocena", "variablesInf", "dzial", "dzial", "A;B", "ocena", ""));
		ActivityFinder finder = context.getBean("sharkActivityFinder", ActivityFinder.class);
		// After the controller runs, two zadanie activities are open, one per performer.
		List<String> tasks = finder.findOpenedActivities(processId).stream().map(Activity::getActivityId).toList();
		assertEquals(2, tasks.size());
		for (int i = 0; i < 2; i++) {
			String performer = (String) ServiceFactory.getActivityService().getActivityContext(processId, tasks.get(i)).get("executor");
			// RUN+"ann" reports ocena "4" and RUN+"bob" reports "5", which later merge into "4;5".
			AcceptationDefinition acceptation = new AcceptationDefinition(processId, tasks.get(i), performer, "accept",
					new java.util.HashMap<>(Map.of("executor", performer, "ocena", performer.endsWith("ann") ? "4" : "5")));
			acceptation.setIgnoreOwnerShip(true);
			ServiceFactory.getActivityService().acceptActivity(acceptation);
			// the merge waits for the other performer's task
			assertEquals(i == 1, "summary".equals(ServiceFactory.getProcessService().getProcessContext(processId).get("action")));
		}
		// each task went to its own performer
		assertEquals(List.of(RUN + "ann", RUN + "bob"), tasks.stream().map(task ->
				(String) ServiceFactory.getActivityService().getActivityContext(processId, task).get("executor")).sorted().toList());
		// the merge joined each performer's share, in the executors' order
		assertEquals("4;5", ServiceFactory.getProcessService().getProcessContext(processId).get("ocena"));
		// With both tasks accepted, the only opened activity left is podsumowanie.
		assertEquals("podsumowanie", finder.findOpenedActivities(processId).get(0).getActivityDefinitionId());
	}

	@Test
	void theLeaveToolMakesTheSubstituteTheRequestersDeputyForTheWholeLeaveOnlyWhereOneIsNamed() throws Exception {
		// Two leave processes start: one names a deputy and one leaves the deputy empty. The query
		// finds only the first one's row.
		String requester = RUN + "ewa";
		startProcess(RUN + "u", Map.of("zastepca_podczas_nieobecnosci1", RUN + "ola", "osoba_wnioskujaca_o_urlop_login", requester,
				"urlop_od", "2026-07-01", "do_wlacznie", "2026-07-03"));
		startProcess(RUN + "u", Map.of("zastepca_podczas_nieobecnosci1", "", "osoba_wnioskujaca_o_urlop_login", RUN + "piotr",
				"urlop_od", "2026-07-01", "do_wlacznie", "2026-07-03"));
		// The match on sUser by RUN prefix keeps out rows from other runs.
		List<UserDelegationsTable> delegations = TransactionWrapper.get().doInHibernateTransaction(session -> session
				.createQuery("from UserDelegationsTable where sUser like :run", UserDelegationsTable.class).setParameter("run", RUN + "%").list());
		assertEquals(1, delegations.size());
		UserDelegationsTable delegation = delegations.get(0);
		assertEquals(RUN + "ola", delegation.getSDelegatedUser());
		assertEquals("TRUE", delegation.getIsActive());
		// Local midnight of the leave's first day, in the JVM's default time zone.
		java.util.Calendar start = java.util.Calendar.getInstance();
		start.clear();
		start.set(2026, java.util.Calendar.JULY, 1);
		assertEquals(start.getTimeInMillis(), delegation.getLStartDate().longValue());
		// Finish = start + 3 × 86 400 000 − 1000 = start + 259 199 000 ms, one second before the
		// midnight after the third day.
		assertEquals(start.getTimeInMillis() + 3 * 24 * 3600 * 1000L - 1000, delegation.getLFinishDate().longValue());
	}

	@Test
	void theApproverOfALeaveIsTheHolderOfTheCompanysApproverRole() throws Exception {
		// For each name, a user with a position that holds role zatwierdzajacy_urlop_ plus that
		// name.
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			for (String company : List.of("laboratorium", "instytut")) {
				User user = new User(RUN + company);
				session.save(user);
				// These role names carry no RUN prefix, so holders from other runs may also be
				// listed, which is why the checks below use contains and not equality.
				Role role = new Role("ie_wniosek_urlopowy", "wniosek_urlopowy", "zatwierdzajacy_urlop_" + company);
				session.save(role);
				Position position = new Position(RUN + company, RUN + company);
				position.setUser(user);
				position.getRoles().add(role);
				session.save(position);
			}
		});
		// The company name "Laboratorium Kosmetyczne" has to select the laboratorium role and
		// "Instytut" the instytut role. The result is a semicolon-separated list of logins.
		String laboratory = startProcess(RUN + "z", Map.of("przedsiebiorstwo", "Laboratorium Kosmetyczne", "zatwierdzajacy_login", ""));
		String institute = startProcess(RUN + "z", Map.of("przedsiebiorstwo", "Instytut", "zatwierdzajacy_login", ""));
		List<String> approvers = List.of(((String) ServiceFactory.getProcessService().getProcessContext(laboratory).get("zatwierdzajacy_login")).split(";"));
		assertTrue(approvers.contains(RUN + "laboratorium") && !approvers.contains(RUN + "instytut"), approvers.toString());
		approvers = List.of(((String) ServiceFactory.getProcessService().getProcessContext(institute).get("zatwierdzajacy_login")).split(";"));
		assertTrue(approvers.contains(RUN + "instytut") && !approvers.contains(RUN + "laboratorium"), approvers.toString());
	}

	@Test
	void theMailTemplateToolMailsTheTemplatesRecipientsWithTheProcesssValues() throws Exception {
		// Placeholders @[imie]@ and @dzial@ become "Jan Nowak" (the [imie] variable mapped to
		// itself) and "Kadry" (the fixed value for dzial).
		Path template = Files.createTempFile("rozmowa", ".html");
		Files.writeString(template, "<p>Rozmowa: @[imie]@, @dzial@</p>");
		// The key joins the package, process and activity ids with "_".
		String key = RUN + "_pkg_" + RUN + "m_powiadomienie";
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		jdbc.update("insert into pm_cust_mail_template values (?, 'rozmowa', 'Rozmowa okresowa', ?, 'N')", key, template.toString());
		// Recipients: user ola ('N'), user ewa ('T', excluded), the role RUN+"hr" ('N') and the
		// process's wykonawca. ewa holds that role too, but her 'T' row keeps her out.
		jdbc.update("insert into pm_cust_mail_template_data values (?, 'uzytkownik', ?, 'N'), (?, 'uzytkownik', ?, 'T'), (?, 'rola', ?, 'N'),"
				+ " (?, 'wykonawca', '', 'N')", key, RUN + "ola", key, RUN + "ewa", key, RUN + "hr", key);
		jdbc.update("insert into pm_cust_mail_template_variable values (?, '[imie]', '[imie]'), (?, 'dzial', 'Kadry')", key, key);
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			for (String name : List.of("ola", "ewa", "hr", "jan")) {
				User user = new User(RUN + name);
				user.setEmail(name + "@" + RUN + ".pl");
				session.save(user);
				if (name.equals("hr") || name.equals("ewa")) {
					Role role = new Role(RUN + "_pkg", RUN + "m", RUN + "hr");
					session.save(role);
					Position position = new Position(RUN + name, RUN + name);
					position.setUser(user);
					position.getRoles().add(role);
					session.save(position);
				}
			}
		});
		// A dynamic port lets the test run where the fixed test port is taken.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// The engine's properties are changed in place, so the finally block has to undo the
		// changes for other tests.
		Properties settings = Shark.getInstance().getProperties();
		settings.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
		String sender = settings.getProperty("DefaultMailMessageHandler.Email");
		settings.setProperty("DefaultMailMessageHandler.Email", "workflow@" + RUN + ".pl");
		try {
			startProcess(RUN + "m", Map.of("wykonawca", RUN + "jan", "imie", "Jan Nowak"));
			// GreenMail keeps one received message per recipient, so three messages is one mail to
			// three addresses.
			assertTrue(smtp.waitForIncomingEmail(5000, 3));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			// the excluded user is left out though his role names him
			assertEquals(List.of("hr@" + RUN + ".pl", "jan@" + RUN + ".pl", "ola@" + RUN + ".pl"), Arrays.stream(mail.getAllRecipients())
					.map(Object::toString).sorted().toList());
			assertEquals("Rozmowa okresowa", mail.getSubject());
			assertTrue(GreenMailUtil.getBody(mail).contains("Rozmowa: Jan Nowak, Kadry"), GreenMailUtil.getBody(mail));
		} finally {
			settings.remove("DefaultMailMessageHandler.SMTPPortNo");
			// The sender address is removed afterwards only when it had no value before.
			if (sender == null) {
				settings.remove("DefaultMailMessageHandler.Email");
			}
			smtp.stop();
		}
	}

	/**
	 * Must run inside a transaction; callers wrap it in a TransactionTemplate. Returns the new
	 * class id.
	 */
	private static Long createClass(Directory directory, String name) {
		DocumentClass documentClass = new DocumentClass();
		documentClass.setName(name);
		documentClass.setDirectory(directory);
		ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
		List<String> names = List.of("number", "client");
		for (int i = 0; i < names.size(); i++) {
			// Each index is a string, and its order id is its list position: number gets 0 and
			// client gets 1.
			ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(),
					DocumentClassIndex.builder().name(names.get(i)).type(IndexType.STRING).orderId((long) i).build());
		}
		return documentClass.getId();
	}
}
