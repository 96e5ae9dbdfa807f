package com.talrarex.util.extension.P0015.ckd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.extension.ckd.GetRef;
import com.talrarex.util.extension.P0015.ckd.DC.GetReferencja;
import com.talrarex.util.extension.P0015.ckd.integrations.ws.IPAO_WServices;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.component.WorkflowComponentFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.BuilderDataChooserDefinitionStyle;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserCaller;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserCallerImpl;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import standin.ipao.IpaoStandIn;

/**
 * The CKD jobs of 003_com over the back office's dossier service, answered by its stand-in from
 * files that the test writes.
 */
class CkdJobsTest {

	private static IpaoStandIn ipao;
	private static Path folder;

	@BeforeAll
	static void start() throws Exception {
		folder = Files.createTempDirectory("ipao");
		write("12/ref/12345678.json", "{\"reflm\": \"12345678\", \"art\": \"Farba biała 5l\", \"valcontart\": 5, \"libunitcontart\": \"l\", \"vat\": \"23\"}");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ipao = new IpaoStandIn(port, folder.toString());
		ipao.start();
		IPAO_WServices.url = "http://localhost:" + port + "/ipao/";
	}

	@AfterAll
	static void stop() {
		ipao.stop();
	}

	static void write(String name, String json) throws Exception {
		Files.createDirectories(folder.resolve(name).getParent());
		Files.writeString(folder.resolve(name), json);
	}

	@Test
	void getRefGivesTheReferenceDataOfTheShop() throws Exception {
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new GetRef()).build();
		JsonNode found = getRef(mvc, "12", "12345678");
		assertEquals("true Farba biała 5l l 23 1.0", found.get("success") + " " + found.get("opis").asText() + " "
				+ found.get("jednostka_przel").asText() + " " + found.get("vat").asText() + " " + found.get("przelicznik").asText());
		assertEquals("false", getRef(mvc, "12", "87654321").get("success").asText());
		JsonNode badStore = getRef(mvc, "sklep", "12345678");
		assertEquals("false For input string: \"sklep\"", badStore.get("success") + " " + badStore.get("message").asText());
	}

	private static JsonNode getRef(MockMvc mvc, String store, String ref) throws Exception {
		String body = mvc.perform(post("/get_ref/get_data").param("processid", "p1").param("activityid", "a1").param("store_no", store)
				.param("ref", ref).accept("application/json")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return new ObjectMapper().readTree(body);
	}

	@Configuration
	@Import({ SpringContext.class, FunctionFactory.class, FunctionRegistryImpl.class, WorkflowComponentFactory.class,
			WorkflowComponentRegistryImpl.class, BuilderDataChooserDefinitionStyle.class, DataChooserCallerImpl.class })
	static class Components {

		@Bean
		public TranslatorRegistry translatorRegistry() {
			return (TranslatorRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { TranslatorRegistry.class }, (proxy, method, args) -> switch (method.getName()) {
						case "forClass" -> EmptyTranslator.INSTANCE;
						case "hashCode" -> System.identityHashCode(proxy);
						case "equals" -> proxy == args[0];
						default -> null;
					});
		}

		@Bean
		public FunctionListener functionListener() {
			return FunctionListener.NO_OP;
		}
	}

	@Test
	void getReferencjaGivesTheRowOfAnEightDigitReference() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Components.class)) {
			context.getBean(WorkflowComponentRegistry.class).registerComponents(new SimpleComponentDiscovery(List.of(GetReferencja.class.getName())),
					new BeanInstanceFactory(context), new ComponentSource("lm", "LM"));
			DataChooserDeclaration declaration = new DataChooserDeclaration("datachooser-get-referencja");
			declaration.changeParameter("store_no", new SingleParameterDeclaration(new ParameterValue(Types.STRING, "12")));
			declaration.changeParameter("opis", new SingleParameterDeclaration(new ParameterValue(Types.STRING, "Inny towar")));
			declaration.changeParameter("przelicznik", new SingleParameterDeclaration(new ParameterValue(Types.STRING_ARRAY, new String[] { "2.5" })));
			declaration.changeParameter("jednostka_przel", new SingleParameterDeclaration(new ParameterValue(Types.STRING, "szt")));
			DataChooserCaller caller = context.getBean(DataChooserCaller.class);

			assertEquals(List.of(Map.of("value", "12345678", "info", "Farba biała 5l", "opis", "Farba biała 5l", "przelicznik_basa", "5",
					"przelicznik", "1", "jednostka_przel", "l", "vat", "23")), choose(caller, declaration, "12345678").getData());
			// the other goods' reference takes the form's own values, without the service
			assertEquals(List.of(Map.of("value", "99999999", "opis", "Inny towar", "przelicznik_basa", "1", "przelicznik", "2.5",
					"jednostka_przel", "szt", "vat", "23")), choose(caller, declaration, "99999999").getData());
			assertEquals(List.of(Map.of("info", "Błędna referencja")), choose(caller, declaration, "87654321").getData());
			assertEquals(List.of(), choose(caller, declaration, "1234").getData());
		}
	}

	private static DataChooserResult choose(DataChooserCaller caller, DataChooserDeclaration declaration, String query) {
		return caller.call("referencja", "p1", "a1", declaration, new ComponentQueryData(Pagination.create(new Sorter("value"), 0, 10), query, null),
				Map.of());
	}
}
