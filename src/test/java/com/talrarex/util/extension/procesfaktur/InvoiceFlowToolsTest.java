package com.talrarex.util.extension.procesfaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.extension.procesfaktur.automatictasks.GetSubstantivePersons;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The invoice flow's tool that lists the substantive persons of the invoice's department, run by the engine's Java
 * class tool agent as a tool activity names it, over the company's acceptance paths (a virtual table).
 */
class InvoiceFlowToolsTest {

	private static final String PROCESS = "h26tool" + System.nanoTime() % 100000000;
	private static final String LOGIN = "h26sp" + System.nanoTime() % 100000000;
	private static XmlWebApplicationContext root;

	@BeforeAll
	static void start() {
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
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class))
				.executeWithoutResult(status -> root.getBean(UserDao.class).save(new User(LOGIN, "secret")));
		JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		jdbc.execute("drop table if exists pf_sciezki_akceptacji_h26t");
		jdbc.execute("create table pf_sciezki_akceptacji_h26t (" + String.join(" varchar(100), ",
				com.talrarex.util.extension.procesfaktur.datachoosers.AcceptancePath_Department.VCOLUMNS) + " varchar(100))");
		jdbc.update("insert into pf_sciezki_akceptacji_h26t (sciezka_akceptacjidzial, osoba_merytoryczna_login) values ('IT', ?)",
				LOGIN + ";h26-nobody;");
		String fields = "";
		for (String field : new String[] { "symbol_spolki", "sciezka_akceptacjidzial", "osoba_merytoryczna_logi", "osoba_merytoryczna" }) {
			fields += "<DataField Id='" + field + "' Name='" + field + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		}
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "' Name='faktury'><DataFields>" + fields + "</DataFields>"
				+ "<Applications><Application Id='merytoryczni' Name='merytoryczni'><FormalParameters>"
				+ "<FormalParameter Id='p' Mode='IN'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>"
				+ "<FormalParameter Id='a' Mode='IN'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>"
				+ "<FormalParameter Id='t' Mode='IN'><DataType><BasicType Type='STRING'/></DataType></FormalParameter></FormalParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='run' Name='run'><Implementation>"
				+ "<Tool Id='merytoryczni' Type='APPLICATION'><ActualParameters><ActualParameter>processId</ActualParameter>"
				+ "<ActualParameter>activityId</ActualParameter><ActualParameter>transaction</ActualParameter></ActualParameters><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='AppClassName' Value='" + GetSubstantivePersons.class.getName() + "'/></ExtendedAttributes></Tool>"
				+ "</Implementation></Activity><Activity Id='check' Name='check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='run' To='check'/></Transitions></WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	@Test
	void theSubstantivePersonsAreTheDepartmentsKnownUsersAndTheChosenOneIsCleared() {
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(PROCESS + "_pkg");
		definition.setProcessDefId(PROCESS);
		definition.setCreator("admin");
		definition.setVariables(Map.of("symbol_spolki", "h26t", "sciezka_akceptacjidzial", "IT", "osoba_merytoryczna", "old",
				"osoba_merytoryczna_logi", ""));
		String processId = ServiceFactory.getProcessService().createProcess(definition);
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		assertEquals(LOGIN, context.get("osoba_merytoryczna_logi"));
		assertEquals("", context.get("osoba_merytoryczna"));
	}
}
