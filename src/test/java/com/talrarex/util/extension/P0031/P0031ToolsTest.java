package com.talrarex.util.extension.P0031;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.ScheduledTasks;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The P0031 tools that read the program's structure (its finders) run on the start's root context,
 * loaded by class name as the engine's Java class tool agent loads them.
 */
class P0031ToolsTest {

	private static XmlWebApplicationContext root;
	private static JdbcTemplate jdbc;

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
		jdbc = new JdbcTemplate(root.getBean(DataSource.class));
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

	/**
	 * Runs the tool as the first activity of a process whose fields hold the given values, through the
	 * engine's Java class tool agent with the transaction, process and activity in the tool's order, and gives the context after it.
	 */
	private static Map<String, Object> run(Class<?> tool, Map<String, Object> variables, String... engineValues) {
		String process = "t28" + System.nanoTime() % 100000000;
		String fields = "";
		for (String name : variables.keySet()) {
			fields += "<DataField Id='" + name + "' Name='" + name + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		}
		String formals = "";
		String actuals = "";
		for (String name : engineValues) {
			formals += "<FormalParameter Id='" + name + "' Mode='IN'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>";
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
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}
}
