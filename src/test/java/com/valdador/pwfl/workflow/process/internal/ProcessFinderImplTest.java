package com.valdador.pwfl.workflow.process.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.struts.action.ActionServlet;
import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The process finder of the root context finds a definition's processes by the values in its index
 * table, which 009_com's invoice actions close activities by.
 */
class ProcessFinderImplTest {

	private static final String PROCESS = "h27" + System.nanoTime() % 100000000;
	private static XmlWebApplicationContext root;
	private static MockServletContext servletContext;
	private static String first;
	private static String second;

	@BeforeAll
	static void start() {
		servletContext = new MockServletContext("file:src/main/webapp");
		root = new XmlWebApplicationContext() {
			@Override
			public Resource[] getResources(String locationPattern) throws IOException {
				return Arrays.stream(super.getResources(locationPattern))
						.filter(resource -> !resource.toString().contains("test-classes")).toArray(Resource[]::new);
			}
		};
		root.setServletContext(servletContext);
		root.setConfigLocation("/WEB-INF/applicationContext.xml");
		root.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "' Name='Invoice'><DataFields>"
				+ "<DataField Id='Id_dokumentu' Name='Id_dokumentu'><DataType><BasicType Type='STRING'/></DataType></DataField>"
				+ "<DataField Id='Kwota' Name='Kwota'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>"
				+ "<Activities><Activity Id='check' Name='Check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		first = create();
		second = create();
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		jdbc.execute("create table pm_idx_" + PROCESS + " (id bigint, processid varchar(255), id_dokumentu varchar(255), kwota varchar(64))");
		jdbc.update("insert into pm_idx_" + PROCESS + " values (1, ?, 'FV/1', '10'), (2, ?, 'FV/2', '20'), (3, 'gone', 'FV/1', '30')", first, second);
	}

	@AfterAll
	static void stop() {
		new JdbcTemplate(root.getBean(DataSource.class)).execute("drop table pm_idx_" + PROCESS);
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
		List<Process> found = FinderFactory.getProcessFinder().findByIndexes(PROCESS, Map.of("Id_dokumentu", "FV/1"));
		assertEquals(List.of(first), found.stream().map(Process::getProcessId).toList());
		assertEquals("10", found.get(0).getIndexValue("Kwota"));
		assertEquals(List.of(), FinderFactory.getProcessFinder().findByIndexes(PROCESS, Map.of("Id_dokumentu", "FV/9")));
		assertEquals(List.of(second), FinderFactory.getProcessFinder().findProcessIdsByIndexes(PROCESS, Map.of("Kwota", "20")));
	}

	@Test
	void aPaidInvoiceOfNoProcessIsNotClosed() throws Exception {
		MockServletConfig config = new MockServletConfig(servletContext, "action");
		config.addInitParameter("config", "/WEB-INF/struts-config.xml");
		ActionServlet struts = new ActionServlet();
		struts.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/ClosePaidProcess.do");
		request.setServletPath("/ClosePaidProcess.do");
		request.addParameter("Id_dokumentu", "FV/none");
		MockHttpServletResponse response = new MockHttpServletResponse();
		struts.service(request, response);
		struts.destroy();
		assertEquals("false", response.getContentAsString());
	}
}
