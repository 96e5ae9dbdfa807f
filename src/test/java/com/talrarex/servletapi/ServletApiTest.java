package com.talrarex.servletapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.workflow.WorkflowTestContext;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.Servlet;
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
import org.springframework.mock.web.MockPart;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The servlet API as web.xml joins it: each call goes through the servlet that web.xml names and
 * the filters that it maps to that servlet.
 */
class ServletApiTest {

	private static final String PROCESS = "api" + UUID.randomUUID().toString().replace("-", "");
	private static XmlWebApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		context = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		WorkflowTestContext.upload(PROCESS + "_pkg", "<WorkflowProcess Id='" + PROCESS + "' Name='proc'><DataFields>" + WorkflowTestContext.fields("Kwota")
				+ "</DataFields><Activities><Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity></Activities></WorkflowProcess>");
		XpdlTools.updateDataBaseAfterSharkPackageUpdate(PROCESS + "_pkg");
		DBUtils.getProcessTypesTable(PROCESS);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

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
		NodeList nodes = parent instanceof Document document ? document.getElementsByTagName(name) : ((Element) parent).getElementsByTagName(name);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static String text(Element element, String name) {
		return element.getElementsByTagName(name).item(0).getTextContent().trim();
	}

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
		MockHttpServletRequest refused = multipart("processDefId", PROCESS, "user", user);
		refused.addPart(new MockPart("document", "process.xml", "<process/>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("{status:'error',info:'no rights'}", call("CustomCreateProcess", refused));

		Authorization.addRight("system.workflow.processes.create." + PROCESS, user, false);
		MockHttpServletRequest request = multipart("processDefId", PROCESS, "user", user);
		request.addPart(new MockPart("document", "process.xml",
				"<process><variables><Kwota>12.50</Kwota></variables></process>".getBytes(StandardCharsets.UTF_8)));
		String answer = call("CustomCreateProcess", request);
		assertTrue(answer.startsWith("{status:'success',info:'"), answer);
		String processId = answer.substring("{status:'success',info:'".length(), answer.length() - 2);
		SharkTransaction t = Shark.getInstance().createTransaction();
		ExecutionAdministration administration = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		administration.connect(t, "admin", "", "", null);
		Map<?, ?> variables = administration.getProcess(t, processId).process_context(t);
		assertEquals("12.50", variables.get("Kwota"));
		t.release();

		MockHttpServletRequest comment = new MockHttpServletRequest("GET", "/");
		comment.addParameter("processId", processId);
		comment.addParameter("comment", "c");
		comment.addParameter("user", "stranger-" + PROCESS);
		assertEquals("{status:'error',info:'no tasks'}", call("CustomAddComment", comment));

		Device device = new Device();
		device.setDeviceName("dev-" + PROCESS);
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
		assertEquals("{status:'error',info:'no rights'}", call("CustomAddDocument", document));
		Authorization.addRight("System.Archive.DocClasses." + documentClass.getId() + ".release", user, false);
		document = multipart("user", user, "processId", processId, "classId", String.valueOf(documentClass.getId()));
		document.addPart(new MockPart("document", "invoice.txt", "invoice".getBytes(StandardCharsets.UTF_8)));
		// the servlet stores the values of indexes 1, 2 and 3, which a class must hold: this one holds none
		assertEquals("{status:'error',info:'W klasie o id: " + documentClass.getId() + " nie znaleziono type dla indeksu o id: 1'}",
				call("CustomAddDocument", document));
		MockHttpServletRequest remove = new MockHttpServletRequest("GET", "/");
		remove.addParameter("fileId", "-1");
		remove.addParameter("user", user);
		assertEquals("{status:'error',info:'Plik_nie_istnieje'}", call("CustomRemoveDocument", remove));
	}

	@Test
	void theCommentAndDocumentServletsRefuseMissingInput() throws Exception {
		assertEquals("{status:'error',info:'processId is null'}", call("CustomAddComment", new MockHttpServletRequest("GET", "/")));
		assertEquals("{status:'error',info:'processId is null'}", call("CustomRemoveComment", new MockHttpServletRequest("GET", "/")));
		assertEquals("{status:'error',info:'Nie podano fileId'}", call("CustomRemoveDocument", new MockHttpServletRequest("GET", "/")));
		assertEquals("{status:'error',info:'Document nie moze byc NULL'}",
				call("CustomAddDocument", multipart("user", "u", "processId", "p", "classId", "1")));
	}

	@Test
	void theViewServletsRefuseAMissingViewAndAUserWhoMayNotOpenIt() throws Exception {
		UserSearchViewTable view = new UserSearchViewTable();
		view.setViewName("view-" + PROCESS);
		view.setUserName("owner-" + PROCESS);
		view.setSource("advanceSearch");
		view.setAccessLevel(ViewAccessLevel.PRIVATE);
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(view);
		});
		MockHttpServletRequest missing = new MockHttpServletRequest("GET", "/");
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
	}

	@Test
	void theViewServletsListAViewsProcessesFilteredByAVariableAndGiveItsParameters() throws Exception {
		String user = "viewer-" + PROCESS;
		Authorization.addRight("system.workflow.processes.create." + PROCESS, user, false);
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
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(view);
			session.save(AdvanceSearchVariableTable.builder().viewid(String.valueOf(view.getId())).name("procDefId").value(PROCESS).position("0").build());
			session.save(AdvanceSearchVariableTable.builder().viewid(String.valueOf(view.getId())).name("Kwota").active("on").position("1").build());
		});
		MockHttpServletRequest all = new MockHttpServletRequest("GET", "/");
		all.addParameter("viewId", String.valueOf(view.getId()));
		all.addParameter("user", user);
		String answer = call("CustomGetView", all);
		assertTrue(answer.contains("12.50") && answer.contains(">7<"), answer);

		MockHttpServletRequest filtered = multipart("viewId", String.valueOf(view.getId()), "user", user);
		filtered.addPart(new MockPart("document", "filters.xml", "<mapAttributes><Kwota>7</Kwota></mapAttributes>".getBytes(StandardCharsets.UTF_8)));
		answer = call("CustomGetFilteredView", filtered);
		assertTrue(!answer.contains("12.50") && answer.contains(">7<"), answer);

		// the filter is not stored with the view
		answer = call("CustomGetViewParameters", all);
		assertTrue(answer.contains("<Kwota type=") && !answer.contains(">7<"), answer);
	}
}
