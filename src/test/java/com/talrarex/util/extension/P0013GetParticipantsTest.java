package com.talrarex.util.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The specification process's tool that lists its participants, run by the engine's Java class tool
 * agent as a tool activity names it.
 */
class P0013GetParticipantsTest {

	private static final String PROCESS = "h27tool" + System.nanoTime() % 100000000;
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
		String fields = "";
		String formals = "";
		String actuals = "";
		for (String[] parameter : new String[][] { { "inicjator", "i_initiator", "IN" }, { "osoby_ver", "i_osobyVer", "IN" },
				{ "osoby_akc", "i_osobyAkc", "IN" }, { "uczestnicy", "o_uczestnicy", "OUT" } }) {
			fields += "<DataField Id='" + parameter[0] + "' Name='" + parameter[0] + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
			formals += "<FormalParameter Id='" + parameter[1] + "' Mode='" + parameter[2] + "'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>";
			actuals += "<ActualParameter>" + parameter[0] + "</ActualParameter>";
		}
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "' Name='spec'><DataFields>" + fields + "</DataFields>"
				+ "<Applications><Application Id='uczestnicy' Name='uczestnicy'><FormalParameters>" + formals + "</FormalParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='run' Name='run'><Implementation>"
				+ "<Tool Id='uczestnicy' Type='APPLICATION'><ActualParameters>" + actuals + "</ActualParameters><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='AppClassName' Value='" + P0013GetParticipants.class.getName() + "'/></ExtendedAttributes></Tool>"
				+ "</Implementation></Activity><Activity Id='check' Name='check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='run' To='check'/></Transitions></WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	@Test
	void theInitiatorAcceptorsAndVerifiersBecomeTheParticipantsSkippingBlankLists() {
		assertEquals("jan;ewa;anna", participants("jan", "anna", "ewa"));
		assertEquals("jan;anna", participants("jan", "anna", " "));
	}

	private static Object participants(String initiator, String verifiers, String acceptors) {
		Map<String, Object> variables = new HashMap<>(Map.of("inicjator", initiator, "osoby_ver", verifiers, "osoby_akc", acceptors));
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(PROCESS + "_pkg");
		definition.setProcessDefId(PROCESS);
		definition.setCreator("admin");
		definition.setVariables(variables);
		String processId = ServiceFactory.getProcessService().createProcess(definition);
		return ServiceFactory.getProcessService().getProcessContext(processId).get("uczestnicy");
	}
}
