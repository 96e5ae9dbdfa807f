/*
 * Tests the CKD jobs against JSON files that the test writes into a temporary folder, which an
 * HTTP server on a free local port serves in place of the dossier web service. The Spring context
 * `database` holds the workflow engine pieces, the DAOs and the data source. Each test drives one
 * entry point: the GetRef and PWCheckRec servlets through MockMvc, the reference data chooser
 * through DataChooserCaller, the dossier list through DossierTranslator, and the return
 * registration through ApplicationEvaluator. Process variables live in the static `contexts` map,
 * which every test shares and which the ProcessService proxy reads and writes. `start` must run
 * first, because `write` resolves names against `folder`, which `start` sets.
 */
package com.talrarex.util.extension.P0015.ckd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.extension.ckd.GetRef;
import com.talrarex.servlet.extension.ckd.PWCheckRec;
import com.talrarex.util.extension.P0015.ckd.DC.GetReferencja;
import com.talrarex.util.extension.P0015.Functions;
import com.talrarex.util.extension.P0015.ckd.integrations.DossierTranslator;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.Dossier;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.DossierFvat;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.DossierFvatLine;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.DossierKey;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.dao.DossierListElementDao;
import com.talrarex.util.extension.P0015.ckd.integrations.ws.IPAO_WServices;
import com.talrarex.util.extension.P0015.ckd_pw.PW_GetDossData;
import com.talrarex.util.extension.P0015.ckd_pw.data.dao.ReturnTableDao;
import com.valdador.plugin.lm.DirectDB.copyInitData.dao.AddressesDao;
import com.valdador.plugin.lm.DirectDB.copyInitData.dao.MPKDao;
import com.valdador.plugin.lm.DirectDB.copyInitData.dao.SklepyDao;
import com.valdador.plugin.lm.util.extension.P0015.ckd_pw.PWTools;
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
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationEvaluator;
import com.valdador.pwfl.workflow.application.ApplicationEvaluatorImpl;
import com.valdador.pwfl.workflow.application.BuilderApplicationDefinitionStyle;
import com.valdador.pwfl.workflow.application.declaration.ApplicationReader;
import com.valdador.pwfl.workflow.application.errorhandler.ApplicationErrorHandlerFactory;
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
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterEvaluatorImpl;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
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

	/**
	 * Serves the files under `folder` on the port chosen in `start`; it is started in `start` and
	 * stopped in `stop`.
	 */
	private static IpaoStandIn ipao;
	/**
	 * Root of the served files; each name begins with the shop number and then a kind folder (ref,
	 * dossier, rec, supplier), for example 12/ref/12345678.json.
	 */
	private static Path folder;
	/**
	 * Context that every test takes its beans and its data source from; it is built once per class
	 * and closed in `stop`.
	 */
	private static AnnotationConfigApplicationContext database;
	/**
	 * Variables by process id, read and written only through the ProcessService proxy in
	 * Components; entries persist between tests because the map is static.
	 */
	private static final Map<String, Map<String, Object>> contexts = new HashMap<>();

	@BeforeAll
	static void start() throws Exception {
		// Created before any `write`, because `write` resolves every name against this folder.
		folder = Files.createTempDirectory("ipao");
		// Reference file for shop 12 and reference 12345678; both the GetRef test and the data
		// chooser test read it, so it is written once here.
		write("12/ref/12345678.json", "{\"reflm\": \"12345678\", \"art\": \"Farba biała 5l\", \"valcontart\": 5, \"libunitcontart\": \"l\", \"vat\": \"23\"}");
		// Binding port 0 makes the operating system pick a free port; the socket is closed at once
		// so the server can bind the same port.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ipao = new IpaoStandIn(port, folder.toString());
		ipao.start();
		// A static field, so every IPAO_WServices call in this JVM goes to the local server; it
		// must be set before any component calls the service.
		IPAO_WServices.url = "http://localhost:" + port + "/ipao/";
		// Builds the archive test context, the engine pieces of Components, the finder and the
		// DAOs. The plug-in's GetReferencja and PW_GetDossData are then registered with the
		// component registry under source "lm", so the data chooser and the application can find
		// them by name.
		database = new AnnotationConfigApplicationContext(ArchiveTestContext.class, Components.class, SQLFinderImpl.class,
				DossierListElementDao.class, DossierTranslator.class, ReturnTableDao.class, SklepyDao.class, AddressesDao.class, MPKDao.class,
				PWTools.class);
		// the plug-in's components, as WorkflowComponentsModule registers them
		database.getBean(WorkflowComponentRegistry.class).registerComponents(new SimpleComponentDiscovery(List.of(GetReferencja.class.getName(),
				PW_GetDossData.class.getName())), new BeanInstanceFactory(database), new ComponentSource("lm", "LM"));
	}

	@AfterAll
	static void stop() {
		// The server is stopped before the context is closed; both were started in `start`.
		ipao.stop();
		database.close();
	}

	/**
	 * Creates any missing parent folders; Files.writeString replaces an existing file, so a test
	 * can rewrite a file between calls.
	 */
	static void write(String name, String json) throws Exception {
		Files.createDirectories(folder.resolve(name).getParent());
		Files.writeString(folder.resolve(name), json);
	}

	@Test
	void getRefGivesTheReferenceDataOfTheShop() throws Exception {
		// GetRef is built with `new` in a standalone MockMvc, so it gets no beans injected from
		// `database`.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new GetRef()).build();
		// Store 12 with the reference written in `start`: opis, unit and VAT come from the file,
		// and przelicznik is 1.0. `success` is read as a JSON node, so its text is "true" without
		// quotes.
		JsonNode found = getRef(mvc, "12", "12345678");
		assertEquals("true Farba biała 5l l 23 1.0", found.get("success") + " " + found.get("opis").asText() + " "
				+ found.get("jednostka_przel").asText() + " " + found.get("vat").asText() + " " + found.get("przelicznik").asText());
		// No file exists for this reference, so the lookup fails and success is false.
		assertEquals("false", getRef(mvc, "12", "87654321").get("success").asText());
		// A store that is not a number fails inside the servlet; the message is the one
		// NumberFormatException gives for the text "sklep".
		JsonNode badStore = getRef(mvc, "sklep", "12345678");
		assertEquals("false For input string: \"sklep\"", badStore.get("success") + " " + badStore.get("message").asText());
	}

	/**
	 * Posts the form with a fixed process and activity id; the answer is read as UTF-8 so Polish
	 * letters in `opis` compare correctly.
	 */
	private static JsonNode getRef(MockMvc mvc, String store, String ref) throws Exception {
		String body = mvc.perform(post("/get_ref/get_data").param("processid", "p1").param("activityid", "a1").param("store_no", store)
				.param("ref", ref).accept("application/json")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return new ObjectMapper().readTree(body);
	}

	/**
	 * Imports the engine classes the tests need and replaces the process service, the activity
	 * service and the translator registry with JDK proxies, so no workflow server is required.
	 */
	@Configuration
	@Import({ SpringContext.class, FunctionFactory.class, FunctionRegistryImpl.class, WorkflowComponentFactory.class,
			WorkflowComponentRegistryImpl.class, BuilderDataChooserDefinitionStyle.class, DataChooserCallerImpl.class,
			BuilderApplicationDefinitionStyle.class, ApplicationEvaluatorImpl.class, ApplicationErrorHandlerFactory.class, ApplicationReader.class,
			VariableSetterEvaluatorImpl.class })
	static class Components {

		/** The processes' variables, by process. */
		@Bean
		public ProcessService processService() {
			// getProcessContext returns a copy of the stored map, or an empty one, and
			// setProcessContext stores a copy, so a caller's later changes reach `contexts` only
			// through another set. hashCode uses identity so the bean can sit in hash-based
			// collections; every other method returns null.
			return (ProcessService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProcessService.class },
					(proxy, method, args) -> switch (method.getName()) {
						// args[0] is the process id; an unknown id gives an empty, modifiable map.
						case "getProcessContext" -> new HashMap<>(contexts.getOrDefault(args[0], Map.of()));
						// Replaces the whole variable map of the process given in args[0].
						case "setProcessContext" -> contexts.put((String) args[0], new HashMap<>((Map<String, Object>) args[1]));
						case "hashCode" -> System.identityHashCode(proxy);
						default -> null;
					});
		}

		@Bean
		public ActivityService activityService() {
			// Every method returns null except hashCode, which uses the proxy's identity.
			return (ActivityService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ActivityService.class },
					(proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null);
		}

		@Bean
		public TranslatorRegistry translatorRegistry() {
			// forClass always returns EmptyTranslator.INSTANCE; equals and hashCode use identity,
			// so the proxy equals only itself.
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
			// Functions run without any listener.
			return FunctionListener.NO_OP;
		}
	}

	@Test
	void getReferencjaGivesTheRowOfAnEightDigitReference() {
		{
			// The chooser is named "datachooser-get-referencja"; its parameters take the place of
			// the form fields the component reads.
			DataChooserDeclaration declaration = new DataChooserDeclaration("datachooser-get-referencja");
			// Store 12 selects the shop folder of the reference files.
			declaration.changeParameter("store_no", new SingleParameterDeclaration(new ParameterValue(Types.STRING, "12")));
			// opis, przelicznik and jednostka_przel are used only for the other-goods reference
			// 99999999, which is answered from these values without the service.
			declaration.changeParameter("opis", new SingleParameterDeclaration(new ParameterValue(Types.STRING, "Inny towar")));
			declaration.changeParameter("przelicznik", new SingleParameterDeclaration(new ParameterValue(Types.STRING_ARRAY, new String[] { "2.5" })));
			declaration.changeParameter("jednostka_przel", new SingleParameterDeclaration(new ParameterValue(Types.STRING, "szt")));
			DataChooserCaller caller = database.getBean(DataChooserCaller.class);

			// The file's row: `info` and `opis` come from "art", the unit from "libunitcontart",
			// przelicznik_basa "5" from "valcontart", and przelicznik is "1".
			assertEquals(List.of(Map.of("value", "12345678", "info", "Farba biała 5l", "opis", "Farba biała 5l", "przelicznik_basa", "5",
					"przelicznik", "1", "jednostka_przel", "l", "vat", "23")), choose(caller, declaration, "12345678").getData());
			// the other goods' reference takes the form's own values, without the service
			assertEquals(List.of(Map.of("value", "99999999", "opis", "Inny towar", "przelicznik_basa", "1", "przelicznik", "2.5",
					"jednostka_przel", "szt", "vat", "23")), choose(caller, declaration, "99999999").getData());
			// An eight-digit reference without a file gives a single row that carries only an
			// `info` message.
			assertEquals(List.of(Map.of("info", "Błędna referencja")), choose(caller, declaration, "87654321").getData());
			// A four-digit query gives no row at all.
			assertEquals(List.of(), choose(caller, declaration, "1234").getData());
		}
	}

	/**
	 * Calls the chooser of variable "referencja" in process p1 and activity a1, asking for rows 0
	 * to 9 sorted by "value" with the given query text.
	 */
	private static DataChooserResult choose(DataChooserCaller caller, DataChooserDeclaration declaration, String query) {
		return caller.call("referencja", "p1", "a1", declaration, new ComponentQueryData(Pagination.create(new Sorter("value"), 0, 10), query, null),
				Map.of());
	}

	@Test
	void dossierTranslatorKeepsTheListOfTheShopsOpenDossiersAndReadsADossier() throws Exception {
		// Removes shop 12's rows from earlier runs, so the list holds only what this test
		// synchronises.
		new JdbcTemplate(database.getBean(DataSource.class)).update("delete from pm_ckd_dossier_list where store_no = 12");
		// Dossier 501, created on the date in its name, with one receipt (11), franco conditions,
		// one receipt line, one correction invoice (7) and two invoice lines, one of goods and one
		// of cost.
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
		// An empty dossier file is enough for 502 to be listed as open.
		write("12/dossier/502_05032026.json", "{}");
		DossierTranslator translator = database.getBean(DossierTranslator.class);
		// The first synchronisation sees 501 and 502; it runs in a transaction and through
		// `synchronize`, because the callback cannot throw checked exceptions.
		AdministrationTestContext.transaction(database).executeWithoutResult(status -> synchronize(translator));
		// With 502's file gone, the second synchronisation keeps 502's row but marks it as no
		// longer open, as the next assertion shows.
		Files.delete(folder.resolve("12/dossier/502_05032026.json"));
		AdministrationTestContext.transaction(database).executeWithoutResult(status -> synchronize(translator));
		// The rows are sorted by text, so "501 true" comes before "502 false".
		assertEquals(List.of("501 true", "502 false"), new JdbcTemplate(database.getBean(DataSource.class)).queryForList(
				"select nr_dossier || ' ' || ipao_open from pm_ckd_dossier_list where store_no = 12 order by 1", String.class));

		// The key is the shop, the dossier number and the creation date parsed from the dd/MM/yyyy
		// text.
		Dossier dossier = DossierTranslator.getAllDossierData(new DossierKey(12, 501, DossierTranslator.changeStringToDate("02/03/2026")));
		// nr_oracle comes from "numfoujuri", the receipt's odbior from "numrecmag" 222, and
		// wielkosc_franco from the first franco condition, 500.
		assertEquals("501 ORA9 222 500.0", dossier.getNr_dossier() + " " + dossier.getNr_oracle() + " " + dossier.getRec().get(11L).getOdbior()
				+ " " + dossier.getRec().get(11L).getWielkosc_franco());
		// The receipt line points to a receipt equal to receipt 11 of the dossier.
		assertEquals(dossier.getRec().get(11L), dossier.getRec_line().get(0).getRec());
		// Invoices are keyed by "ordfactfou" 7. Net is the goods plus the costs, -32.05 + -5 =
		// -37.05. The payment term is 30 days after the invoice's date, which follows from
		// "codcondpaie" 30J.
		DossierFvat fvat = dossier.getFvat().get(7L);
		// 30 days from the invoice's date; net is goods and costs
		assertEquals("A -37.05 " + DossierTranslator.changeStringToDate("31/03/2026"), fvat.getTyp() + " " + fvat.getSuma_netto() + " "
				+ fvat.getTermin_platnosci());
		// a correction's lines count against; a cost line takes its own description and amount
		assertEquals(List.of("-1.0 -5.0 Transport 5.0", "-3.0 -12.35 "), dossier.getFvat_line().stream().map(DossierFvatLine.class::cast)
				.map(line -> line.getIlosc() + " " + line.getCena() + " " + line.getOpis() + (line.getKwota_kosztu() == 0 ? "" : " " + line.getKwota_kosztu()))
				.sorted().toList());
		// A dossier whose description marks it as grouped cannot be read: getAllDossierData throws
		// with the message in DossierTranslator._zgrupowane.
		write("12/dossier/503_05032026.json", "{\"description\": \"Dossier ZGRUPOWANE z 501\"}");
		Exception grouped = assertThrows(Exception.class, () -> DossierTranslator.getAllDossierData(
				new DossierKey(12, 503, DossierTranslator.changeStringToDate("05/03/2026"))));
		assertEquals(DossierTranslator._zgrupowane, grouped.getMessage());
	}

	/**
	 * Wraps any checked exception in IllegalStateException, so the call can run inside the
	 * transaction callback.
	 */
	private static void synchronize(DossierTranslator translator) {
		try {
			translator.synchronizeAllFromShop(12);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void pwGetDossDataRegistersAReturnAndPwCheckRecTellsWhetherItMayBeOpened() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(database.getBean(DataSource.class));
		// Clears shop 12's returns and the test shop's rows, so the inserts below cannot collide
		// with earlier runs.
		jdbc.update("delete from pm_ckd_return_table where store_no = 12");
		jdbc.update("delete from pm_lm_sklepy where symbol = '01234'");
		jdbc.update("delete from pm_lm_addresses where localization = '12'");
		// Maps shop symbol 01234 to location 12, which selects the served folder; the address
		// gives adres_centrum_ksiegowego.
		jdbc.update("insert into pm_lm_sklepy values ('01234', '12')");
		jdbc.update("insert into pm_lm_addresses values ('12', 'CK Warszawa')");
		// Exit receipt 111 has one line: 3 units at 12.345, VAT 23, with supplier 900 and pickup
		// number 222.
		write("12/rec/111.json", """
				{"rec": {"11": {"numcde": 111, "numrecmag": 222, "datcde": "01/02/2026", "codfou": "900", "nomfou28": "Dostawca",
				  "datvalrec": "11/02/2026"}},
				 "linie_rec": {"11": {"1": {"numart": "12345678", "desart": "Farba", "qteartvalo": 3, "qteartcasse": 0, "qteartref": 3,
				  "priachrec": 12.345, "vat": "23"}}}}""");
		// Supplier 900 has three contacts; the one with codfonc 6 is what the registration takes
		// as mail_dostawcy.
		write("12/supplier/900.json", """
				{"fourcom": {"nomfou28": "Dostawca SA", "ruefou": "Polna 1", "cptfou": "00-950", "vilfou": "Warszawa"},
				 "corresp": [{"codfonc": 4, "tlxfou": "sekretariat@d.pl"}, {"codfonc": 6, "tlxfou": "zwroty@d.pl"}, {"codfonc": 7, "tlxfou": ""}]}""");
		// The shop variable is "symbol - name"; the part before the dash selects the shop row
		// inserted above.
		contexts.put("p1", Map.of("sklep", "01234 - Sklep Testowy", "nr_bonu_wyjsciazamowienia", "111", "uzytkownik_uruchamiajacy", "anna"));

		// Runs the registration application for process p1, which writes its variables back into
		// contexts through the proxy.
		getDossData("p1");
		Map<String, Object> registered = contexts.get("p1");
		// Worked values: the price 12.345 rounds to 12.35; the valuation is 3 × 12.35 = 37.05; VAT
		// at 23% is 8.5215, which rounds to 8.52; the gross amount is 37.05 + 8.52 = 45.57. The
		// physical pickup date is "datvalrec" in ISO form.
		assertEquals("W DPT Rejestracja zwroty@d.pl Dostawca SA CK Warszawa 12.35 37.05 8.52 45.57 2026-02-11", String.join(" ",
				List.of("status", "rodzaj_rejestracji", "mail_dostawcy", "dostawca_faktura", "adres_centrum_ksiegowego", "cena_z_zamowienia",
						"wartosc_waloryzacji", "suma_vat", "suma_brutto", "data_fizycznego_odbioru_przez_dostawce").stream()
						.map(key -> String.valueOf(registered.get(key))).toList()));
		// The registration id is the current year, the shop symbol and five digits.
		assertEquals(true, ((String) registered.get("id_rejestracji")).matches(Functions.getCurrentDate("yyyy") + "-01234-\\d{5}"));
		// Registration leaves one open row for receipt 111 that carries the same registration id.
		assertEquals(List.of("111 true Otwarte " + registered.get("id_rejestracji")), jdbc.queryForList("select nr_bonu_wyjscia || ' ' || sod_open"
				+ " || ' ' || status_dossier || ' ' || id_rejestracji from pm_ckd_return_table where store_no = 12", String.class));

		// a return that another process has open is not taken again
		contexts.put("p2", new HashMap<>(Map.of("sklep", "01234 - Sklep Testowy", "nr_bonu_wyjsciazamowienia", "111")));
		// The same receipt in process p2 fails while p1 holds it open; the exception is wrapped,
		// so the test checks its root cause, which names p1.
		Exception busy = assertThrows(Exception.class, () -> getDossData("p2"));
		assertEquals("Dossier aktualnie przetwarzane w innym procesie: p1", ExceptionUtils.getRootCause(busy).getMessage());

		// PWCheckRec is created through the bean factory, so its dependencies are injected from
		// `database`, unlike GetRef above.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(database.getAutowireCapableBeanFactory().createBean(PWCheckRec.class)).build();
		// While sod_open is true, the check answers status 0 with the busy message.
		assertEquals("true 0 Dossier aktualnie przetwarzane w innym procesie.", checkRec(mvc, "01234 - Sklep Testowy", "111", ""));
		// Closing the row in the table makes the return free to check again.
		jdbc.update("update pm_ckd_return_table set sod_open = false where store_no = 12");
		// the engine gives a process's string variables that nothing set as empty
		contexts.get("p1").put("nr_faktury", "");
		// With an empty receipt number, the pickup number 222 finds the return; because p1's
		// invoice number is empty, the answer is status 1.
		assertEquals("true 1 ok", checkRec(mvc, "01234 - Sklep Testowy", "", "222"));
		// an invoice that waits for its export to Oracle keeps the return closed
		contexts.get("p1").put("nr_faktury", "FV/i29");
		// Queues p1's invoice number in pm_cast_send_to_oracle, which keeps the return from being
		// reopened.
		jdbc.update("delete from pm_cast_send_to_oracle where document_id = 'FV/i29'");
		jdbc.update("insert into pm_cast_send_to_oracle values ('FV/i29', 'WFPW')");
		assertEquals("true 0 Zablokowana możliwości ponownego otwarcia procesu - faktura oczekuje na eksport do Oracle.",
				checkRec(mvc, "01234 - Sklep Testowy", "111", ""));
		// A receipt file with no receipts gives status 2, the question whether to register a new
		// dossier.
		write("12/rec/112.json", "{\"rec\": {}}");
		assertEquals("true 2 Czy chcesz zarejestrować nowe dossier?", checkRec(mvc, "01234 - Sklep Testowy", "112", ""));
		// Receipt 117 has no file, so the answer asks the user to check the data; success stays
		// true.
		assertEquals("true 0 Wprowadzono błędne dane. Zweryfikuj ich poprawność.", checkRec(mvc, "01234 - Sklep Testowy", "117", ""));
		// An empty shop gives success false, with a message about the missing shop number.
		assertEquals("false 0 Nie można pobrać danych dla wskazanego nr, komunikat: Brak numeru sklepu", checkRec(mvc, "", "111", ""));
		// a closed return is offered again only to the signed-in user who keeps the accounting role, whatever user the form names
		jdbc.update("delete from pm_cast_send_to_oracle where document_id = 'FV/i29'");
		// A closed return needs the accounting role before it is offered again.
		jdbc.update("update pm_ckd_return_table set status_dossier = 'Zamkniete' where store_no = 12");
		// Replaces the stored role query so that only one user id holds a role matching
		// ckd_ksiegowa_s% for the test shop; the upsert keeps the test repeatable.
		jdbc.update("insert into pm_datachooser_queries (name, query) values ('ckd_check_user_role', ?) on conflict (name) do update set query = excluded.query",
				"select rola as \"ckd_ksiegowa_s%\" from (values ('ksiegowa', 'ckd_ksiegowa_s1', 'Sklep Testowy')) as t(userid, rola, sklep)"
						+ " where userid = :user and rola like :role and sklep = :sklep");
		// The default signed-in user has no role, so access is refused even though the form's user
		// parameter names the user who holds it.
		assertEquals("true 0 Brak uprawnień do wywołania dossier", checkRec(mvc, "01234 - Sklep Testowy", "111", ""));
		// Signed in as the user who holds the role, the check offers to continue the closed
		// dossier with status 2.
		assertEquals("true 2 Dossier ma status Zamkniete czy chcesz kontynuować?", checkRec(mvc, "ksiegowa", "01234 - Sklep Testowy", "111", ""));
	}

	/**
	 * Activates the process and activity before the run and deactivates them in `finally`, so a
	 * failed run leaves no active context for later calls.
	 */
	private static void getDossData(String processId) {
		ApplicationContext.activate(processId, "a1");
		try {
			// Reads the application "pw_get_doss_data-app" with empty JSON settings and calls it
			// with an activity context that has no extra variables.
			database.getBean(ApplicationEvaluator.class).call(database.getBean(ApplicationReader.class)
					.readApplication("pw_get_doss_data-app", "{}", "{}", "{}", false, ""), new ActivityContextMap(processId, "a1", Map.of()));
		} finally {
			ApplicationContext.deactivate();
		}
	}

	/**
	 * Checks as the default signed-in user of the tests.
	 */
	private static String checkRec(MockMvc mvc, String shop, String receipt, String pickup) throws Exception {
		return checkRec(mvc, "anna", shop, receipt, pickup);
	}

	/**
	 * The form's user parameter is always the same; only the session attribute "username" changes,
	 * so that attribute is what the role check uses.
	 */
	private static String checkRec(MockMvc mvc, String signedIn, String shop, String receipt, String pickup) throws Exception {
		JsonNode answer = new ObjectMapper().readTree(mvc.perform(post("/pw_check_rec/get_data").param("processid", "p9").param("activityid", "a9")
				.param("sklep", shop).param("nr_bonu", receipt).param("nr_odbioru", pickup).param("user", "ksiegowa")
				.sessionAttr("username", signedIn).accept("application/json"))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
		// Joins success, status and message into one string, so each case is a single comparison.
		return answer.get("success").asText() + " " + answer.get("status").asText() + " " + answer.get("message").asText();
	}
}
