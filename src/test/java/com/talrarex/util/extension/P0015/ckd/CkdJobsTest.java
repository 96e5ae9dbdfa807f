package com.talrarex.util.extension.P0015.ckd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.extension.ckd.GetRef;
import com.talrarex.util.extension.P0015.ckd.DC.GetReferencja;
import com.talrarex.util.extension.P0015.ckd.integrations.DossierTranslator;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.Dossier;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.DossierFvat;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.DossierFvatLine;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.DossierKey;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.dao.DossierListElementDao;
import com.talrarex.util.extension.P0015.ckd.integrations.ws.IPAO_WServices;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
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

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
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
	private static AnnotationConfigApplicationContext database;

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
		database = new AnnotationConfigApplicationContext(ArchiveTestContext.class, SQLFinderImpl.class, DossierListElementDao.class,
				DossierTranslator.class);
	}

	@AfterAll
	static void stop() {
		ipao.stop();
		database.close();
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

	@Test
	void dossierTranslatorKeepsTheListOfTheShopsOpenDossiersAndReadsADossier() throws Exception {
		new JdbcTemplate(database.getBean(DataSource.class)).update("delete from pm_ckd_dossier_list where store_no = 12");
		write("12/dossier/501_02032026.json", """
				{"dsm": {"codcentfu": 12, "numdoss": 501, "datcreat": "02/03/2026", "numray": "7", "numfoucial": "900", "numfoujuri": "ORA9",
				  "monecardos": 12.5, "coddevfou": "PLN", "taux_change": 1, "numbap": "Z1", "codcondpaie": "30J"},
				 "rec": {"11": {"numcde": 111, "datcde": "01/02/2026", "numrecmag": 222, "datrec1": "10/02/2026", "datvalrec": "11/02/2026",
				  "monvalrec": 100, "montboni": 0, "modrec2": "D"}},
				 "condliv": [{"val_fco": 500, "lib_unifco": "PLN"}],
				 "linie_rec": {"11": {"1": {"numart": "12345678", "desart": "Farba", "qteartvalo": 3, "priachrec": 12.35, "ilosc_wal": 3}}},
				 "fvat": {"7": {"ordfactfou": 7, "numdanreg": 1, "codnatfact": "A", "typemet": "K", "numfactavori": "FK/1",
				  "datfactav": "01/03/2026", "ttcfacfou": -45.57, "mhtmarfou": -32.05, "mhtfraifou": -5, "datbap": ""}},
				 "linie_fvat": {"7": {"1": {"reflm": "12345678", "qtefact": 3, "priligfou": 12.35, "typligfac": "R"},
				  "2": {"qtefact": 1, "priligfou": 5, "typligfac": "F", "desligfac": "Transport", "mhtligfou": 5}}}}""");
		write("12/dossier/502_05032026.json", "{}");
		DossierTranslator translator = database.getBean(DossierTranslator.class);
		AdministrationTestContext.transaction(database).executeWithoutResult(status -> synchronize(translator));
		Files.delete(folder.resolve("12/dossier/502_05032026.json"));
		AdministrationTestContext.transaction(database).executeWithoutResult(status -> synchronize(translator));
		assertEquals(List.of("501 true", "502 false"), new JdbcTemplate(database.getBean(DataSource.class)).queryForList(
				"select nr_dossier || ' ' || ipao_open from pm_ckd_dossier_list where store_no = 12 order by 1", String.class));

		Dossier dossier = DossierTranslator.getAllDossierData(new DossierKey(12, 501, DossierTranslator.changeStringToDate("02/03/2026")));
		assertEquals("501 ORA9 222 500.0", dossier.getNr_dossier() + " " + dossier.getNr_oracle() + " " + dossier.getRec().get(11L).getOdbior()
				+ " " + dossier.getRec().get(11L).getWielkosc_franco());
		assertEquals(dossier.getRec().get(11L), dossier.getRec_line().get(0).getRec());
		DossierFvat fvat = dossier.getFvat().get(7L);
		// 30 days from the invoice's date; net is goods and costs
		assertEquals("A -37.05 " + DossierTranslator.changeStringToDate("31/03/2026"), fvat.getTyp() + " " + fvat.getSuma_netto() + " "
				+ fvat.getTermin_platnosci());
		// a correction's lines count against; a cost line takes its own description and amount
		assertEquals(List.of("-1.0 -5.0 Transport 5.0", "-3.0 -12.35 "), dossier.getFvat_line().stream().map(DossierFvatLine.class::cast)
				.map(line -> line.getIlosc() + " " + line.getCena() + " " + line.getOpis() + (line.getKwota_kosztu() == 0 ? "" : " " + line.getKwota_kosztu()))
				.sorted().toList());
		write("12/dossier/503_05032026.json", "{\"description\": \"Dossier ZGRUPOWANE z 501\"}");
		Exception grouped = assertThrows(Exception.class, () -> DossierTranslator.getAllDossierData(
				new DossierKey(12, 503, DossierTranslator.changeStringToDate("05/03/2026"))));
		assertEquals(DossierTranslator._zgrupowane, grouped.getMessage());
	}

	private static void synchronize(DossierTranslator translator) {
		try {
			translator.synchronizeAllFromShop(12);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
