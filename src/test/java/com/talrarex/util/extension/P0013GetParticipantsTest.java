package com.talrarex.util.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The specification process's tools that list its participants and that record a unit's acceptance or verification,
 * run by the engine's Java class tool agent as a tool activity names them.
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
		upload(PROCESS, P0013GetParticipants.class, new String[][] { { "inicjator", "i_initiator", "IN" }, { "osoby_ver", "i_osobyVer", "IN" },
				{ "osoby_akc", "i_osobyAkc", "IN" }, { "uczestnicy", "o_uczestnicy", "OUT" } });
		upload(PROCESS + "a", P0013AddUnitAkceptance.class, new String[][] { { "osoba", "i_osobaAkcept", "IN" }, { "dzialy", "i_dzialAkc", "IN" },
				{ "stat", "io_stat", "INOUT" }, { "zaakcept", "io_zaakceptOsob", "INOUT" }, { "osoby_akc", "io_osobyAkc", "INOUT" },
				{ "kon_akc", "o_kon_akc", "OUT" }, { "nazwiska", "io_zaakceptOsobNazwisko", "INOUT" }, { "dzial", "o_dzial", "OUT" } });
		upload(PROCESS + "v", P0013AddUnitVerification.class, new String[][] { { "osoba", "i_osobaVer", "IN" }, { "dzialy", "i_dzialVer", "IN" },
				{ "stat", "io_stat", "INOUT" }, { "zaakcept", "io_weryfOsob", "INOUT" }, { "osoby_akc", "io_osobyWeryf", "INOUT" },
				{ "kon_akc", "o_kon_wer", "OUT" }, { "nazwiska", "io_weryfOsobNazwisko", "INOUT" } });
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
	}

	private static void upload(String process, Class<?> tool, String[][] parameters) {
		String fields = "";
		String formals = "";
		String actuals = "";
		for (String[] parameter : parameters) {
			fields += "<DataField Id='" + parameter[0] + "' Name='" + parameter[0] + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
			formals += "<FormalParameter Id='" + parameter[1] + "' Mode='" + parameter[2] + "'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>";
			actuals += "<ActualParameter>" + parameter[0] + "</ActualParameter>";
		}
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='spec'><DataFields>" + fields + "</DataFields>"
				+ "<Applications><Application Id='uczestnicy' Name='uczestnicy'><FormalParameters>" + formals + "</FormalParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='run' Name='run'><Implementation>"
				+ "<Tool Id='uczestnicy' Type='APPLICATION'><ActualParameters>" + actuals + "</ActualParameters><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='AppClassName' Value='" + tool.getName() + "'/></ExtendedAttributes></Tool>"
				+ "</Implementation></Activity><Activity Id='check' Name='check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='run' To='check'/></Transitions></WorkflowProcess></WorkflowProcesses></Package>");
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

	@Test
	void anAcceptanceMarksTheFirstOpenUnitAndEndsAfterTheLastOrNeedsAnAcceptor() {
		Map<String, Object> accepted = accept("a", "admin", "D1", "NIE", "");
		assertEquals(List.of("TAK", "admin", "TAK"), List.of(accepted.get("stat"), accepted.get("zaakcept"), accepted.get("kon_akc")));
		Map<String, Object> refused = accept("a", " ", "D1", "NIE", "");
		assertEquals(List.of("NIE", "", "NIE"), List.of(refused.get("stat"), refused.get("zaakcept"), refused.get("kon_akc")));
	}

	@Test
	void aVerificationSkipsTheUnitsAlreadyVerified() {
		Map<String, Object> verified = accept("v", "admin", "D1;D2", "TAK;NIE", "jan; ");
		assertEquals(List.of("TAK;TAK", "jan;admin", "TAK"), List.of(verified.get("stat"), verified.get("zaakcept"), verified.get("kon_akc")));
	}

	private static Map<String, Object> accept(String tool, String acceptor, String units, String states, String previous) {
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(PROCESS + tool + "_pkg");
		definition.setProcessDefId(PROCESS + tool);
		definition.setCreator("admin");
		Map<String, Object> variables = new HashMap<>(Map.of("osoba", acceptor, "dzialy", units, "stat", states, "zaakcept", previous, "osoby_akc", "",
				"kon_akc", "NIE", "nazwiska", previous));
		if (tool.equals("a")) {
			variables.put("dzial", "");
		}
		definition.setVariables(variables);
		return ServiceFactory.getProcessService().getProcessContext(ServiceFactory.getProcessService().createProcess(definition));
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
