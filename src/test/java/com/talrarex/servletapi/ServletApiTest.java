/*
 * Runs the application's servlets in-process, each through the filters that web.xml maps to it.
 * start builds the Spring context once, uploads a workflow package named after the random PROCESS
 * with three processes, and saves USER. stop deletes that user and closes the context. Each test
 * builds mock requests, grants rights with Authorization.addRight before the calls that need them,
 * and compares the servlets' literal status strings. Steps that must act as a later request run in
 * another thread through inAnotherThread.
 */
package com.talrarex.servletapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.google.gwt.user.server.rpc.RPC;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.gwt.PzModule.client.Service;
import com.talrarex.gwt.PzModule.server.DbFunction;
import com.talrarex.gwt.PzModule.server.PZServerImp;
import com.talrarex.util.Authorization;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.workflow.WorkflowTestContext;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The servlet API as web.xml joins it: each call goes through the servlet that web.xml names and
 * the filters that it maps to that servlet.
 */
class ServletApiTest {

	/**
	 * The UUID without its dashes leaves only letters and digits, so names derived from PROCESS
	 * (package, processes, views, device, class) differ between runs sharing one database.
	 */
	private static final String PROCESS = "api" + UUID.randomUUID().toString().replace("-", "");
	/**
	 * USER is the performer of the manual activities through their ASSIGNMENT attribute, and
	 * createProcess starts processes as this user.
	 */
	private static final String USER = "creator-" + PROCESS;
	/**
	 * The data fields of the PROCESS + "p" process; the PZ test fills each one with "x" before
	 * overriding three of them.
	 */
	private static final String[] PZ_LINES = { "t3idliniivat", "t3jednomiary", "t3ilosc", "t3cenajednnetto", "t3wartoscnetto", "t3typlinii",
			"t3pseudo", "t3akonto", "t3bmpk", "t3ccode", "t3dasort", "t3eobiekt", "t3fcode", "t3gcode", "t3hcode", "t3iproj", "t3jhandl",
			"t3zlecrobocze", "t3idklienta", "t3uwagi" };
	/**
	 * Shared by all tests, set once in start and closed in stop.
	 */
	private static XmlWebApplicationContext context;
	private static MockMvc mvc;

	@BeforeAll
	static void start() throws Exception {
		// mvc dispatches into this same context for the /activities endpoints used by the
		// tool-process test.
		context = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		mvc = StartTestContext.dispatcher(context);
		// Code that looks up this JNDI name then gets the same DataSource the context uses.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/PlusWorkflowResource", context.getBean(DataSource.class));
		// the tool process's and the PZ process's manual activity goes to the user
		String manual = "<Implementation><No/></Implementation><Performer>nikt</Performer><ExtendedAttributes><ExtendedAttribute Name='ASSIGNMENT' Value='"
				+ USER + "'/></ExtendedAttributes>";
		// Declares participant 'nikt' as a ROLE so the manual activities' Performer refers to a
		// declared participant; it is inserted before Applications in the tool process and into
		// the pz process.
		String role = "<Participants><Participant Id='nikt' Name='nikt'><ParticipantType Type='ROLE'/></Participant></Participants>";
		// The package holds PROCESS, with Kwota and one activity without implementation; PROCESS +
		// "t", the tool process, where the replace turns each activity without implementation into
		// the manual one assigned to USER; and PROCESS + "p", with the PZ_LINES fields, parowanie
		// and the manual activity faktura.
		WorkflowTestContext.upload(PROCESS + "_pkg", "<WorkflowProcess Id='" + PROCESS + "' Name='proc'><DataFields>" + WorkflowTestContext.fields("Kwota")
				+ "</DataFields><Activities><Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity></Activities></WorkflowProcess>",
				WorkflowTestContext.toolProcess(PROCESS + "t", WorkflowTestContext.fields("action", "executors", "executor", "buffer", "variables",
						"variablesInf", "dzial", "ocena"), "com.valdador.client.automatictask.paralleltask.Controller", "processId", "activityId",
						"action INOUT", "executors", "executor INOUT", "buffer INOUT", "variables", "variablesInf")
						.replace("<Implementation><No/></Implementation>", manual).replace("<Applications>", role + "<Applications>"),
				"<WorkflowProcess Id='" + PROCESS + "p' Name='pz'><DataFields>" + WorkflowTestContext.fields(PZ_LINES) + WorkflowTestContext.fields("parowanie")
						+ "</DataFields>" + role + "<Activities><Activity Id='faktura' Name='faktura'>" + manual + "</Activity></Activities></WorkflowProcess>");
		// Role sync and the user save run in one transaction, so both commit together before any
		// test runs.
		new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			ServiceFactory.getRoleService().syncRolesWithPackage(PROCESS + "_pkg");
			User user = new User(USER, "secret");
			user.setActive(true);
			context.getBean(UserDao.class).save(user);
		});
		// Runs only after the transaction above has committed.
		XpdlTools.updateDataBaseAfterSharkPackageUpdate(PROCESS + "_pkg");
		DBUtils.getProcessTypesTable(PROCESS);
	}

	@AfterAll
	static void stop() {
		// The user is removed in its own transaction while the context, and so the session
		// factory, is still open.
		new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> context.getBean(org.hibernate.SessionFactory.class)
				.getCurrentSession().createQuery("delete from User where userName = :user").setParameter("user", USER).executeUpdate());
		context.close();
	}

	/**
	 * web.xml is parsed again on each call. Filters are added in the order of their filter-mapping
	 * entries. Only mappings that name this servlet count, and each is instantiated through its
	 * no-argument constructor. The mock chain runs the filters in that order and then the servlet,
	 * and the response body is returned as a string.
	 */
	private static String call(String servletName, MockHttpServletRequest request) throws Exception {
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File("src/main/webapp/WEB-INF/web.xml"));
		Servlet servlet = StartTestContext.servlet(servletName);
		List<Filter> filters = new ArrayList<>();
		for (Element mapping : elements(webXml, "filter-mapping")) {
			for (Element name : elements(mapping, "servlet-name")) {
				if (name.getTextContent().equals(servletName)) {
					for (Element filter : elements(webXml, "filter")) {
						if (text(filter, "filter-name").equals(text(mapping, "filter-name"))) {
							filters.add((Filter) Class.forName(text(filter, "filter-class")).getDeclaredConstructor().newInstance());
						}
					}
				}
			}
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MockFilterChain(servlet, filters.toArray(new Filter[0])).doFilter(request, response);
		return response.getContentAsString();
	}

	private static List<Element> elements(Object parent, String name) {
		// getElementsByTagName matches descendants at any depth, not only direct children, for
		// both a Document and an Element.
		NodeList nodes = parent instanceof Document document ? document.getElementsByTagName(name) : ((Element) parent).getElementsByTagName(name);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static String text(Element element, String name) {
		// Takes the first matching descendant. If there is none, item(0) is null and the call
		// throws NullPointerException.
		return element.getElementsByTagName(name).item(0).getTextContent().trim();
	}

	/**
	 * fields are name/value pairs, each added as one part: multipart("user", "u", "processId",
	 * "p") gives two parts. An odd count throws ArrayIndexOutOfBoundsException on the missing
	 * value.
	 */
	private static MockHttpServletRequest multipart(String... fields) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setContentType("multipart/form-data; boundary=x");
		for (int i = 0; i < fields.length; i += 2) {
			request.addPart(new MockPart(fields[i], fields[i + 1].getBytes(StandardCharsets.UTF_8)));
		}
		return request;
	}

	@Test
	void createsAProcessWithItsVariablesOnlyForAUserWithTheCreateRight() throws Exception {
		String user = "creator-" + PROCESS;
		// Before the create right is granted, the servlet must refuse the same user.
		MockHttpServletRequest refused = multipart("processDefId", PROCESS, "user", user);
		refused.addPart(new MockPart("document", "process.xml", "<process/>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("{status:'error',info:'no rights'}", call("CustomCreateProcess", refused));

		// The right's name ends with the process definition id, so it covers only PROCESS and not
		// the "t" or "p" processes.
		Authorization.addRight("system.workflow.processes.create." + PROCESS, user, false);
		MockHttpServletRequest request = multipart("processDefId", PROCESS, "user", user);
		request.addPart(new MockPart("document", "process.xml",
				"<process><variables><Kwota>12.50</Kwota></variables></process>".getBytes(StandardCharsets.UTF_8)));
		String answer = call("CustomCreateProcess", request);
		assertTrue(answer.startsWith("{status:'success',info:'"), answer);
		// Strips the prefix and the closing "'}" (two characters): "{status:'success',info:'42'}"
		// gives "42".
		String processId = answer.substring("{status:'success',info:'".length(), answer.length() - 2);
		// The process context is read straight from the Shark engine as admin, not through the
		// servlet, to see what was actually stored.
		SharkTransaction t = Shark.getInstance().createTransaction();
		ExecutionAdministration administration = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		administration.connect(t, "admin", "", "", null);
		Map<?, ?> variables = administration.getProcess(t, processId).process_context(t);
		assertEquals("12.50", variables.get("Kwota"));
		t.release();
		// a variable sent empty is taken as an empty value
		MockHttpServletRequest empty = multipart("processDefId", PROCESS, "user", user);
		empty.addPart(new MockPart("document", "process.xml", "<process><variables><Kwota/></variables></process>".getBytes(StandardCharsets.UTF_8)));
		answer = call("CustomCreateProcess", empty);
		assertTrue(answer.startsWith("{status:'success',info:'"), answer);

		MockHttpServletRequest comment = new MockHttpServletRequest("GET", "/");
		comment.addParameter("processId", processId);
		comment.addParameter("comment", "c");
		comment.addParameter("user", "stranger-" + PROCESS);
		// A user with no task in the process may not comment on it.
		assertEquals("{status:'error',info:'no tasks'}", call("CustomAddComment", comment));

		// A device, a directory on it and a document class in that directory are needed before
		// CustomAddDocument can store a file.
		Device device = new Device();
		device.setDeviceName("dev-" + PROCESS);
		// The temporary directory's path gets a trailing "/".
		device.setDevicePath(Files.createTempDirectory("archive").toString() + "/");
		device.setDeviceSize(1000L);
		device.setDeviceFreeSpace(1000L);
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(device);
		});
		Directory directory = new Directory();
		directory.setDirectoryName("dir" + PROCESS);
		directory.setDirectorySize(100L);
		directory.setDirectoryThreshold(90L);
		directory.setDevice(device);
		ServiceFactory.getArchiveStorageService().createDirectory(directory);
		DocumentClass documentClass = new DocumentClass();
		documentClass.setName("class-" + PROCESS);
		documentClass.setDirectory(directory);
		ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
		MockHttpServletRequest document = multipart("user", user, "processId", processId, "classId", String.valueOf(documentClass.getId()));
		document.addPart(new MockPart("document", "invoice.txt", "invoice".getBytes(StandardCharsets.UTF_8)));
		// The class exists, but without its release right the user is refused.
		assertEquals("{status:'error',info:'no rights'}", call("CustomAddDocument", document));
		Authorization.addRight("System.Archive.DocClasses." + documentClass.getId() + ".release", user, false);
		document = multipart("user", user, "processId", processId, "classId", String.valueOf(documentClass.getId()));
		document.addPart(new MockPart("document", "invoice.txt", "invoice".getBytes(StandardCharsets.UTF_8)));
		// the servlet hands on no index values, so a class that holds no indexes takes the document
		String added = call("CustomAddDocument", document);
		assertTrue(added.startsWith("{status:'success',info:'"), added);
		// a class that holds a text, a number and a date stores the values that a definition hands on (the number an Integer)
		Map<Long, Object> values = new HashMap<>();
		Map<String, Object> stored = new HashMap<>();
		for (Object[] index : new Object[][] { { IndexType.STRING, "wartość tekstowa", "wartość tekstowa" }, { IndexType.LONG, 555, 555L },
				{ IndexType.DATE, new java.util.Date(), java.sql.Date.valueOf(java.time.LocalDate.now()) } }) {
			DocumentClassIndex created = DocumentClassIndex.builder().name("i45a-" + index[0]).type((IndexType) index[0]).build();
			ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), created);
			values.put(created.getId(), index[1]);
			stored.put("idx000" + created.getId(), index[2]);
		}
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(documentClass.getId());
		definition.setFileName("invoice.txt");
		definition.setUserName(user);
		definition.setIndexes(values);
		definition.setInputStream(new java.io.ByteArrayInputStream("invoice".getBytes(StandardCharsets.UTF_8)));
		definition.setProcessId(processId);
		Long fileId = ServiceFactory.getDocumentService().addDocument(definition).getFile().getId();
		// The columns are selected in stored's key order, and the row for fileId must equal stored
		// exactly, so each index lands in its own column with the expected type.
		assertEquals(stored, new JdbcTemplate(context.getBean(DataSource.class)).queryForMap("select " + String.join(", ", stored.keySet())
				+ " from pm_idx000" + documentClass.getId() + " where fileid = ?", fileId));
		MockHttpServletRequest remove = new MockHttpServletRequest("GET", "/");
		remove.addParameter("fileId", "-1");
		remove.addParameter("user", user);
		// -1 names no file, so the servlet answers with its not-found message.
		assertEquals("{status:'error',info:'Plik_nie_istnieje'}", call("CustomRemoveDocument", remove));
	}

	@Test
	void theCommentAndDocumentServletsRefuseMissingInput() throws Exception {
		// Each request lacks its first required parameter. CustomAddDocument gets its parameters
		// but no document part.
		assertEquals("{status:'error',info:'processId is null'}", call("CustomAddComment", new MockHttpServletRequest("GET", "/")));
		assertEquals("{status:'error',info:'processId is null'}", call("CustomRemoveComment", new MockHttpServletRequest("GET", "/")));
		assertEquals("{status:'error',info:'Nie podano fileId'}", call("CustomRemoveDocument", new MockHttpServletRequest("GET", "/")));
		assertEquals("{status:'error',info:'Document nie moze byc NULL'}",
				call("CustomAddDocument", multipart("user", "u", "processId", "p", "classId", "1")));
	}

	@Test
	void theViewServletsRefuseAMissingViewAndAUserWhoMayNotOpenIt() throws Exception {
		// A private view owned by "owner-", which "stranger-" may not open.
		UserSearchViewTable view = new UserSearchViewTable();
		view.setViewName("view-" + PROCESS);
		view.setUserName("owner-" + PROCESS);
		view.setSource("advanceSearch");
		view.setAccessLevel(ViewAccessLevel.PRIVATE);
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(view);
		});
		MockHttpServletRequest missing = new MockHttpServletRequest("GET", "/");
		// -1 names no view, even for its owner.
		missing.addParameter("viewId", "-1");
		missing.addParameter("user", "owner-" + PROCESS);
		assertEquals("{status:'error',info:'view not found'}", call("CustomGetView", missing));

		MockHttpServletRequest stranger = new MockHttpServletRequest("GET", "/");
		stranger.addParameter("viewId", String.valueOf(view.getId()));
		stranger.addParameter("user", "stranger-" + PROCESS);
		assertEquals("{status:'error',info:'no rights'}", call("CustomGetViewParameters", stranger));
		MockHttpServletRequest filtered = multipart("viewId", String.valueOf(view.getId()), "user", "stranger-" + PROCESS);
		filtered.addPart(new MockPart("document", "filters.xml", "<mapAttributes/>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("{status:'error',info:'no rights'}", call("CustomGetFilteredView", filtered));
		// "x" + id is not a number. The servlet passes the NumberFormatException message back in
		// info, quotes included.
		filtered = multipart("viewId", "x" + view.getId(), "user", "owner-" + PROCESS);
		filtered.addPart(new MockPart("document", "filters.xml", "<mapAttributes/>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("{status:'error',info:'For input string: \"x" + view.getId() + "\"'}", call("CustomGetFilteredView", filtered));
	}

	/** Starts a process of the definition through CustomCreateProcess as the user, with the variables; gives its id. */
	private static String createProcess(String processDefId, Map<String, String> variables) throws Exception {
		// Each variable becomes an element named by its key. Map order decides element order,
		// which the process variables don't depend on.
		String xml = "";
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			xml += "<" + variable.getKey() + ">" + variable.getValue() + "</" + variable.getKey() + ">";
		}
		MockHttpServletRequest request = multipart("processDefId", processDefId, "user", USER);
		request.addPart(new MockPart("document", "process.xml", ("<process><variables>" + xml + "</variables></process>").getBytes(StandardCharsets.UTF_8)));
		String answer = call("CustomCreateProcess", request);
		assertTrue(answer.startsWith("{status:'success',info:'"), answer);
		return answer.substring("{status:'success',info:'".length(), answer.length() - 2);
	}

	/** The call's result, in a thread other than the one that started the process (a later request), in at most 20 s. */
	private static <T> T inAnotherThread(Callable<T> call) throws Exception {
		// get rethrows a failure of the call wrapped in ExecutionException, and a call longer than
		// 20 s ends with TimeoutException; either fails the test.
		return Executors.newSingleThreadExecutor().submit(call).get(20, TimeUnit.SECONDS);
	}

	@Test
	void aProcessStartedThroughTheServletRunsItsFirstToolThatWritesTheProcessAndItsManualActivityIsSavedAndAccepted() throws Exception {
		// executors "anna;piotr" and dzial "HR;IT" are split by the controller. The assertions
		// below expect the first share, HR and anna, in the variables, and piotr left in buffer.
		Authorization.addRight("system.workflow.processes.create." + PROCESS + "t", USER, false);
		String processId = createProcess(PROCESS + "t", Map.of("executors", "anna;piotr", "variables", "ocena", "variablesInf", "dzial",
				"dzial", "HR;IT", "action", "podzial"));
		// the parallel-task controller wrote the first performer's share through the process service, in its own transaction
		Map<String, Object> variables = ServiceFactory.getProcessService().getProcessContext(processId);
		assertEquals("HR", variables.get("dzial"));
		assertEquals("anna", variables.get("executor"));
		assertTrue(variables.get("buffer").toString().contains("piotr"));
		// The only opened activity after the tool has run is the manual one assigned to USER.
		String activityId = context.getBean(ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
		MockHttpSession session = new MockHttpSession();
		// The /activities endpoints take the acting user from this session attribute.
		session.setAttribute("username", USER);
		// Left without its closing brace: save appends "}", and accept appends
		// ",\"actionName\":\"accept\"}", so both send the same process, activity and contextMap.
		String values = "{\"processId\":\"" + processId + "\",\"activityId\":\"" + activityId + "\",\"contextMap\":{\"ocena\":\"dobra\"}";
		// save's result is not checked. Only accept's body is, and it must report "accepted":true.
		String accepted = inAnotherThread(() -> {
			mvc.perform(post("/activities/save").session(session).contentType(MediaType.APPLICATION_JSON).content(values + "}"));
			return mvc.perform(post("/activities/accept").session(session).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
					.content(values + ",\"actionName\":\"accept\"}")).andReturn().getResponse().getContentAsString();
		});
		assertTrue(accepted.contains("\"accepted\":true"), accepted);
		// Accepting completes the activity, and the ocena value from contextMap reaches the
		// process context.
		assertEquals(ActivityState.COMPLETED, ServiceFactory.getActivityService().getActivity(processId, activityId).getState());
		assertEquals("dobra", ServiceFactory.getProcessService().getProcessContext(processId).get("ocena"));
	}

	@Test
	void thePzModulesSaveWritesThePairedReceiptsIntoTheInvoiceLinesOfAProcessStartedThroughTheServlet() throws Exception {
		Authorization.addRight("system.workflow.processes.create." + PROCESS + "p", USER, false);
		Map<String, String> lines = new HashMap<>();
		for (String line : PZ_LINES) {
			lines.put(line, "x");
		}
		// After pairing, each of these fields has a value appended with ";": t3typlinii "NPZ"
		// becomes "NPZ;PZ;", t3ilosc "2" becomes "2;4.0;" (Nowa ilość 4 as a double), and t3uwagi
		// "usluga" becomes "usluga;Zgodne_z_ZZ[ZZ/34];".
		lines.putAll(Map.of("t3ilosc", "2", "t3typlinii", "NPZ", "t3uwagi", "usluga"));
		String processId = createProcess(PROCESS + "p", lines);
		String activityId = context.getBean(ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
		HashMap<String, String> paired = new HashMap<>(Map.of("Nr ZZ", "ZZ/34", "Nr poz", "1", "Nazwa pozycji", "Blacha", "J. miary", "kg",
				"Ilość", "10", "Nowa ilość", "4", "Cena jedn.", "2.5", "Nowa cena jedn.", "2.5", "Wartość", "10"));
		HashMap<String, String> process = new HashMap<>(Map.of("ProcessID", processId, "ActivityID", activityId, "NumerDostawcy", "D34"));
		// Calls ZamknijPodgladPZ on a new PZServerImp through GWT's RPC helper, with one paired
		// row, the process map, the module path and the two flags, and takes the encoded reply. A
		// GWT RPC reply starting with "//OK" is a normal return, here expected to hold the
		// activity id.
		String response = inAnotherThread(() -> RPC.invokeAndEncodeResponse(new PZServerImp(),
				Service.class.getMethod("ZamknijPodgladPZ", ArrayList.class, HashMap.class, String.class, boolean.class, boolean.class),
				new Object[] { new ArrayList<>(List.of(paired)), process, "/gwt/PzModule/", true, false }, RPC.getDefaultSerializationPolicy()));
		assertTrue(response.startsWith("//OK") && response.contains(activityId), response);
		// The stored PZ row for the process carries the row's new quantity "4".
		assertEquals("4", DbFunction.getPzDataForProcess(processId).get(0).getNowaIlosc());
		Map<String, Object> variables = ServiceFactory.getProcessService().getProcessContext(processId);
		assertEquals("Tak", variables.get("parowanie"));
		assertEquals("NPZ;PZ;", variables.get("t3typlinii"));
		assertEquals("2;4.0;", variables.get("t3ilosc"));
		assertEquals("usluga;Zgodne_z_ZZ[ZZ/34];", variables.get("t3uwagi"));
	}

	@Test
	void theViewServletsListAViewsProcessesFilteredByAVariableAndGiveItsParameters() throws Exception {
		String user = "viewer-" + PROCESS;
		Authorization.addRight("system.workflow.processes.create." + PROCESS, user, false);
		// Two processes with different Kwota values. Their replies are not checked here, only
		// their presence in the view.
		for (String kwota : List.of("12.50", "7")) {
			MockHttpServletRequest request = multipart("processDefId", PROCESS, "user", user);
			request.addPart(new MockPart("document", "process.xml",
					("<process><variables><Kwota>" + kwota + "</Kwota></variables></process>").getBytes(StandardCharsets.UTF_8)));
			call("CustomCreateProcess", request);
		}
		UserSearchViewTable view = new UserSearchViewTable();
		view.setViewName("processes-" + PROCESS);
		view.setUserName(user);
		view.setSource("advanceSearch");
		view.setAccessLevel(ViewAccessLevel.PRIVATE);
		// The view is saved first in the same session so that getId() is set when the two search
		// variables take its id as viewid. procDefId limits the view to PROCESS, and Kwota is an
		// active column.
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(view);
			session.save(AdvanceSearchVariableTable.builder().viewid(String.valueOf(view.getId())).name("procDefId").value(PROCESS).position("0").build());
			session.save(AdvanceSearchVariableTable.builder().viewid(String.valueOf(view.getId())).name("Kwota").active("on").position("1").build());
		});
		MockHttpServletRequest all = new MockHttpServletRequest("GET", "/");
		all.addParameter("viewId", String.valueOf(view.getId()));
		all.addParameter("user", user);
		String answer = call("CustomGetView", all);
		// ">7<" matches 7 only as whole element content, so digits inside ids or other values
		// don't satisfy it.
		assertTrue(answer.contains("12.50") && answer.contains(">7<"), answer);

		MockHttpServletRequest filtered = multipart("viewId", String.valueOf(view.getId()), "user", user);
		filtered.addPart(new MockPart("document", "filters.xml", "<mapAttributes><Kwota>7</Kwota></mapAttributes>".getBytes(StandardCharsets.UTF_8)));
		answer = call("CustomGetFilteredView", filtered);
		// The filter Kwota = 7 must drop the 12.50 process and keep the 7 one.
		assertTrue(!answer.contains("12.50") && answer.contains(">7<"), answer);

		// the filter is not stored with the view
		answer = call("CustomGetViewParameters", all);
		// The parameters still name Kwota with its type, but without the 7 sent as a filter.
		assertTrue(answer.contains("<Kwota type=") && !answer.contains(">7<"), answer);
	}
}
