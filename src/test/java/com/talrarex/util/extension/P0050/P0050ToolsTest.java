package com.talrarex.util.extension.P0050;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DeviceDao;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.SharkEngineManager;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 006_com's workflow tools, each run by the engine's Java class tool agent as a tool activity names it, with the
 * transaction, process and activity in the tool's own order, on the start's root context. The customer's package
 * "millano" (its order cards "d" and "ko" and the invoice process "proces_faktur") is uploaded as a package update
 * makes it, with its index tables.
 */
class P0050ToolsTest {

	private static final String RUN = "h25" + System.nanoTime() % 100000000;
	private static XmlWebApplicationContext root;
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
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
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/PlusWorkflowResource", root.getBean(DataSource.class));
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='millano' Name='millano'>"
				+ "<WorkflowProcesses>" + process("d", "start", "numer_zlecenia", "aktualizacja", "aktualizacja_karty_d", "status_karty", "klient",
						"marketing_login", "marketing_nazwisko")
				+ process("ko", "start", "numer_zlecenia", "status_karty")
				+ process("proces_faktur", "oczekiwanie_na_status_platnosci", "identyfikator", "nr_barcode")
				+ "</WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		XpdlTools.updateDataBaseAfterSharkPackageUpdate("millano");
		// the process finder reads the rows' ids, which the index tables made by the package update lack
		for (String table : new String[] { "pm_idx_d", "pm_idx_ko", "pm_idx_proces_faktur" }) {
			jdbc.execute("alter table " + table + " add column if not exists id bigserial");
		}
		archive();
	}

	/**
	 * The document classes that the tools file their documents in, made once on the machine in one directory of the
	 * device /tmp/h25-archive (its folder made again where it is gone).
	 */
	private static void archive() throws IOException {
		Files.createDirectories(Path.of("/tmp/h25-archive/h25"));
		List<Long> directories = jdbc.queryForList("select id from pm_directories where directory_name = 'h25'", Long.class);
		TransactionTemplate transaction = new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
		Directory directory = directories.isEmpty() ? null : transaction.execute(status ->
				root.getBean(SessionFactory.class).getCurrentSession().get(Directory.class, directories.get(0)));
		for (String name : new String[] { "Pliki CSV", "Pliki płatności", "A", "A - załączniki", "B", "B - załączniki", "C", "C - załączniki",
				"D", "D - załączniki" }) {
			if (ServiceFactory.getDocumentClassService().getDocumentClass(name) != null) {
				continue;
			}
			if (directory == null) {
				Device device = new Device();
				device.setDeviceName("h25-archive");
				device.setDevicePath("/tmp/h25-archive/");
				device.setDeviceSize(100000L);
				device.setDeviceFreeSpace(100000L);
				transaction.executeWithoutResult(status -> root.getBean(DeviceDao.class).save(device));
				directory = new Directory();
				directory.setDirectoryName("h25");
				directory.setDirectorySize(1000L);
				directory.setDirectoryThreshold(90L);
				directory.setDevice(device);
				root.getBean(ArchiveStorageService.class).createDirectory(directory);
			}
			DocumentClass documentClass = new DocumentClass();
			documentClass.setName(name);
			documentClass.setDirectory(directory);
			ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
			if (name.equals("Pliki CSV")) {
				ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(),
						DocumentClassIndex.builder().name("Data wygenerowania").type(IndexType.DATE).orderId(0L).build());
				ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(),
						DocumentClassIndex.builder().name("Rodzaj faktury").type(IndexType.STRING).orderId(1L).build());
			}
		}
	}

	@AfterAll
	static void stop() {
		for (String table : new String[] { "pm_idx_d", "pm_idx_ko" }) {
			jdbc.update("delete from " + table + " where numer_zlecenia like 'h25%'");
		}
		jdbc.update("delete from pm_idx_proces_faktur where identyfikator like 'h25%'");
		jdbc.update("delete from pm_cust_klient where nazwa_klienta like 'h25%'");
		jdbc.update("delete from pm_positionrole where positionid in (select id from pm_positions where positionsymbol like ?)", RUN + "%");
		jdbc.update("update pm_positions set userid = null where positionsymbol like ?", RUN + "%");
		jdbc.update("delete from pm_positions where positionsymbol like ?", RUN + "%");
		jdbc.update("delete from pm_roles where packageid = ?", RUN);
		jdbc.update("delete from pm_organizationalunits where organizationalunitsymbol like ?", RUN + "%");
		root.close();
	}

	/** A process of the fields whose first activity waits under the id, then ends in "koniec". */
	private static String process(String id, String activityId, String... fields) {
		String dataFields = "";
		for (String field : fields) {
			dataFields += "<DataField Id='" + field + "' Name='" + field + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		}
		return "<WorkflowProcess Id='" + id + "' Name='" + id + "'><DataFields>" + dataFields + "</DataFields><Activities>"
				+ "<Activity Id='" + activityId + "' Name='a'><Implementation><No/></Implementation></Activity>"
				+ "<Activity Id='koniec' Name='koniec'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='" + activityId + "' To='koniec'/></Transitions></WorkflowProcess>";
	}

	/** A card of the index table of "d" or "ko" under the number, with its status. */
	private static void card(String table, String number, String status) {
		jdbc.update("insert into pm_idx_" + table + " (processid, numer_zlecenia, status_karty) values (?, ?, ?)", RUN, number, status);
	}

	private static String status(String table, String number) {
		return jdbc.queryForObject("select status_karty from pm_idx_" + table + " where numer_zlecenia = ?", String.class, number);
	}

	@Test
	void theCardToolsSetTheStatusesOfTheCardsTheyUpdate() {
		String d = RUN + "D1";
		String c = RUN + "C1";
		card("d", d, "W ZMIANIE");
		card("ko", c, "W ZMIANIE");
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.gw.P0050ZmienStatus.class,
				Map.of("aktualizacja_karty_d", d, "aktualizacja", c, "status_karty", "NOWA"), "transaction", "processId", "activityId");
		assertEquals(List.of("AKTUALNA", "ARCHIWALNA", "AKTUALNA"), List.of(context.get("status_karty"), status("d", d), status("ko", c)));
		context = run(com.talrarex.util.extension.P0050.gw.P0050AnulujProces.class,
				Map.of("aktualizacja_karty_d", d, "aktualizacja", c, "status_karty", "NOWA"), "transaction", "activityId", "processId");
		assertEquals(List.of("ANULOWANA", "AKTUALNA", "AKTUALNA"), List.of(context.get("status_karty"), status("d", d), status("ko", c)));
		// the packaging card's update: only a card update touches the cards it names
		Map<String, Object> update = Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c", c, "rodzaj_karty", "Aktualizacja karty",
				"status_karty", "NOWA");
		jdbc.update("update pm_idx_d set status_karty = 'W ZMIANIE' where numer_zlecenia = ?", d);
		context = run(com.talrarex.util.extension.P0050.pko.P0050AnulujProces.class, update, "transaction", "activityId", "processId");
		assertEquals(List.of("ANULOWANA", "AKTUALNA"), List.of(context.get("status_karty"), status("d", d)));
		jdbc.update("update pm_idx_d set status_karty = 'W ZMIANIE' where numer_zlecenia = ?", d);
		run(com.talrarex.util.extension.P0050.pko.P0050ZamianaStatusuKarty1.class, Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c", c,
				"rodzaj_karty", "Nowa karta"), "transaction", "processId", "activityId");
		assertEquals("W ZMIANIE", status("d", d));
		run(com.talrarex.util.extension.P0050.pko.P0050ZamianaStatusuKarty1.class, update, "transaction", "processId", "activityId");
		assertEquals(List.of("AKTUALNA", "AKTUALNA"), List.of(status("d", d), status("ko", c)));
		jdbc.update("update pm_idx_ko set status_karty = 'W ZMIANIE' where numer_zlecenia = ?", c);
		run(com.talrarex.util.extension.P0050.gw.P0050ZmienStatus2.class, Map.of("aktualizacja_karty_d", d, "aktualizacja", c),
				"transaction", "processId", "activityId");
		assertEquals(List.of("AKTUALNA", "AKTUALNA"), List.of(status("d", d), status("ko", c)));
		// a card without its kind stops the tool before any card changes
		assertThrows(RuntimeException.class, () -> run(com.talrarex.util.extension.P0050.pko.P0050AnulujProces.class,
				Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c", c), "transaction", "activityId", "processId"));
	}

	@Test
	void aCardUpdateGoesIntoChangeOnlyWhereTheDCardWasMadeFromTheNamedCCard() {
		String d = RUN + "D2";
		String c = RUN + "C2";
		String dProcess = start("millano", "d", Map.of("numer_zlecenia", d, "aktualizacja", c));
		jdbc.update("insert into pm_idx_d (processid, numer_zlecenia, aktualizacja, status_karty) values (?, ?, ?, 'AKTUALNA')", dProcess, d, c);
		card("ko", c, "AKTUALNA");
		run(com.talrarex.util.extension.P0050.pko.P0050ZmianaStatusuKarty2.class, Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c",
				RUN + "inna", "aktualizacja", c, "rodzaj_karty", "Aktualizacja karty"), "transaction", "processId", "activityId");
		assertEquals(List.of("AKTUALNA", "AKTUALNA"), List.of(status("d", d), status("ko", c)));
		run(com.talrarex.util.extension.P0050.pko.P0050ZmianaStatusuKarty2.class, Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c",
				c, "aktualizacja", c, "rodzaj_karty", "Aktualizacja karty"), "transaction", "processId", "activityId");
		assertEquals(List.of("W ZMIANIE", "W ZMIANIE"), List.of(status("d", d), status("ko", c)));
	}

	@Test
	void theClientToolsStoreTheClientAndGiveTheRolesUsers() {
		String supplier = user("zaopatrzenie", "zaopatrzenie_KDC");
		String logistics = user("logistyka");
		String laboratory = user("laboratorium_KDC");
		String acceptor = user("akceptujacy_zamowienie_konstrukcji_skladowych_opakowania_pomorza",
				"akceptujacy_zamowienie_na_wzor_opakowania", "akceptujacy_zamowienie_na_karte_opakowania");
		String d = RUN + "D3";
		card("d", d, "AKTUALNA");
		card("ko", d, "AKTUALNA");
		// the guarantee card: the supply, logistics and laboratory of the plant, the updated cards go into change
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.gw.P0050ZapisDanychKlienta.class, Map.of("klient", RUN + " Sp. z o.o.",
				"marka_produktu", "Pomorzanka Premium", "aktualizacja_karty_d", d, "aktualizacja", d, "zaopatrzenie_login", "",
				"logistyka_login", "", "laboratorium_login", ""), "processId", "activityId", "transaction");
		assertTrue(((String) context.get("zaopatrzenie_login")).contains(supplier), context.toString());
		assertTrue(((String) context.get("logistyka_login")).contains(logistics), context.toString());
		assertTrue(((String) context.get("laboratorium_login")).contains(laboratory), context.toString());
		assertEquals(List.of("W ZMIANIE", "W ZMIANIE"), List.of(status("d", d), status("ko", d)));
		assertEquals(1, jdbc.queryForObject("select count(*) from pm_cust_klient where nazwa_klienta = ?", Integer.class, RUN + " Sp. z o.o."));
		// the components' and the pattern's orders: the acceptors of the plant where the field is there
		context = run(com.talrarex.util.extension.P0050.zkso.P0050ZapisDanychKlienta.class, Map.of("klient", RUN + " zkso",
				"zaklad_produkcyjny", "KDC Pomorzanka", "akceptujacy_login", ""), "transaction", "activityId", "processId");
		assertTrue(((String) context.get("akceptujacy_login")).contains(acceptor), context.toString());
		context = run(com.talrarex.util.extension.P0050.zwwg.P0050ZapisDanychKlienta.class, Map.of("klient", RUN + " zwwg",
				"zaklad_produkcyjny", "ZWC MILLANO", "akceptujacy_login", ""), "transaction", "activityId", "processId");
		assertTrue(((String) context.get("akceptujacy_login")).contains(acceptor), context.toString());
		// the packaging card: its acceptors, and no card changes where the D card was not made from the C card
		context = run(com.talrarex.util.extension.P0050.pko.P0050ZapisDanychKlienta.class, Map.of("klient", RUN + " pko",
				"zaklad_produkcyjny", "ZWC MILLANO", "akceptujacy_login1", "", "aktualizacja_karty_d", "", "aktualizacja_karty_c", "",
				"rodzaj_karty", "Nowa karta"), "transaction", "activityId", "processId");
		assertTrue(((String) context.get("akceptujacy_login1")).contains(acceptor), context.toString());
		assertEquals(3, jdbc.queryForObject("select count(*) from pm_cust_klient where nazwa_klienta in (?, ?, ?)", Integer.class,
				RUN + " zkso", RUN + " zwwg", RUN + " pko"));
	}

	@Test
	void theGuaranteeCardStartedInMarketingGetsTheNextOrderNumberOfTheYearAndItsInitiator() {
		String year = P0050Tools.getCurrentDate("yyyy");
		jdbc.execute("create sequence if not exists seq_" + year + "_");
		long next = jdbc.queryForObject("select case when is_called then last_value + 1 else last_value end from seq_" + year + "_", Long.class);
		String marketing = user();
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.gw.P0050UruchomienieProcesuGW.class, Map.of("marketing_login", "",
				"Initiator", marketing, "numer_zlecenia", "", "marketing_nazwisko", ""), "processId", "activityId", "transaction");
		assertEquals(year + "_" + String.format("%05d", next - 1), context.get("numer_zlecenia"));
		assertEquals(List.of(marketing, "Jan " + marketing), List.of(context.get("marketing_login"), context.get("marketing_nazwisko")));
		// without the marketing login nothing is saved
		context = run(com.talrarex.util.extension.P0050.gw.P0050UruchomienieProcesuGW.class, Map.of("Initiator", marketing, "numer_zlecenia", ""),
				"processId", "activityId", "transaction");
		assertEquals("", context.get("numer_zlecenia"));
	}

	@Test
	void thePaymentProcessesStartWithTheOrderersNameAndTheInvoicesWaitForPayment() {
		String orderer = user();
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.platnosci.RozpoczecieProcesu.class,
				Map.of("zlecajacy_platnosc_login", orderer, "zlecajacy_platnosc", ""), "transaction", "processId", "activityId");
		assertEquals("Jan " + orderer, context.get("zlecajacy_platnosc"));
		context = run(com.talrarex.util.extension.P0050.platnosci.RozpoczecieProcesu.class,
				Map.of("zlecajacy_platnosc_login", RUN + "nikt", "zlecajacy_platnosc", ""), "transaction", "processId", "activityId");
		assertEquals("", context.get("zlecajacy_platnosc"));
		context = run(com.talrarex.util.extension.P0050.faktury.UstawienieStatusuPlatnosci.class, Map.of("status_platnosci", ""),
				"transaction", "processId", "activityId");
		assertEquals("oczekująca na płatność", context.get("status_platnosci"));
		// the booking update in the accounting system only logs: the invoice goes on as it was
		context = run(com.talrarex.util.extension.P0050.faktury.AktualizacjaKsiegowaniaFakturyWQad.class, Map.of("status_platnosci", "x"),
				"transaction", "processId", "activityId");
		assertEquals("x", context.get("status_platnosci"));
	}

	@Test
	void anInvoiceWhoseBarcodeIsAlreadyInAnotherProcessIsMarkedADuplicateWithAComment() {
		String invoice = start("millano", "proces_faktur", Map.of("identyfikator", RUN + "F1", "nr_barcode", RUN + "B1"));
		jdbc.update("insert into pm_idx_proces_faktur (processid, identyfikator, nr_barcode) values (?, ?, ?)", invoice, RUN + "F1", RUN + "B1");
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.faktury.StartProces.class, Map.of("nr_barcode", RUN + "B1",
				"duplikat", "NIE"), "transaction", "processId", "activityId");
		assertEquals("TAK", context.get("duplikat"));
		assertEquals(List.of(com.talrarex.util.extension.P0050.faktury.StartProces.commentForRepeatBarcode + RUN + "F1"), ServiceFactory
				.getCommentService().getCommentsForProcess((String) context.get("processId")).stream().map(c -> c.getComment()).toList());
		context = run(com.talrarex.util.extension.P0050.faktury.StartProces.class, Map.of("nr_barcode", RUN + "B2", "duplikat", "NIE"),
				"transaction", "processId", "activityId");
		assertEquals("NIE", context.get("duplikat"));
	}

	@Test
	void theSubstantivePersonsAreTheDepartmentsUsersOfTheRoleOfTheInvoicesKind() {
		String ou = RUN + "OU";
		String login = user("mof_osoba_merytoryczna");
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			Session session = root.getBean(SessionFactory.class).getCurrentSession();
			OrganizationalUnit unit = new OrganizationalUnit();
			unit.setName("Dział");
			unit.setSymbol(ou);
			session.save(unit);
			session.createQuery("from Position where symbol = :symbol", Position.class).setParameter("symbol", login).uniqueResult()
					.setOrganizationalUnit(unit);
		});
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.faktury.PrzypisanieOpisujacych.class, Map.of("osoba_merytoryczna_login",
				"", "dzial_symbol", ou, "rodzaj_faktury", "kosztowa"), "transaction", "processId", "activityId");
		assertEquals(login, context.get("osoba_merytoryczna_login"));
		context = run(com.talrarex.util.extension.P0050.faktury.PrzypisanieOpisujacych.class, Map.of("osoba_merytoryczna_login", "",
				"dzial_symbol", ou, "rodzaj_faktury", "magazynowa"), "transaction", "processId", "activityId");
		assertEquals("", context.get("osoba_merytoryczna_login"));
	}

	@Test
	void theBookingFileForTheAccountingSystemIsFiledWithTheInvoice() throws Exception {
		Map<String, Object> variables = new HashMap<>(Map.of("weryfikujacy_fakture_login", "kowalski", "nr_faktury", "FV/" + RUN,
				"identyfikator", RUN + "F3", "konto", "400;401", "kwota_brutto_w_walucie", "123.00", "wygnerowano_plik", "NIE"));
		for (String field : new String[] { "nr_barcode", "kod_dostawcy", "data_ksiegowania", "warunek_platnosci", "termin_platnosci", "subkonto",
				"mpk", "waluta", "kurs_wymiany", "rejestr_vat", "srodowisko_podatkowe", "klasa_vat" }) {
			variables.put(field, "x");
		}
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.faktury.InterfejsDoQadKsiegowanie.class, variables,
				"transaction", "processId", "activityId");
		assertEquals("TAK", context.get("wygnerowano_plik"));
		String file = Files.readString(Path.of(document((String) context.get("processId"), "Pliki CSV").getFile().getFullPath()));
		assertTrue(file.startsWith("\"x\";\"" + RUN + "F3\";"), file);
		assertTrue(file.trim().endsWith("\"123.00\";\"kowa\""), file);
	}

	@Test
	void theTransferFileIsFiledWithThePaymentAndTheInvoicesWaitingForItGoOn() throws Exception {
		String invoice = start("millano", "proces_faktur", Map.of("identyfikator", RUN + "F4", "nr_barcode", ""));
		jdbc.update("insert into pm_idx_proces_faktur (processid, identyfikator, nr_barcode) values (?, ?, '')", invoice, RUN + "F4");
		Map<String, Object> variables = new HashMap<>(Map.of("format_pliku", "Videotel", "walutaprzelew", "PLN;PLN", "dostawcaprzelew", "A;B",
				"pelna_nazwaprzelew", "Huta;Stal", "nr_kontaprzelew", "11;22", "suma_fakturprzelew", "10.00;20.00", "id_procesu", RUN + "P",
				"id_faktury", RUN + "F4", "zlecajacy_platnosc_login", "admin", "status_procesu", ""));
		variables.putAll(Map.of("nazwa_banku_nadawcy", "Bank", "nazwa_rachunku_nadwcy", "Firma", "nr_rachunku_nadawcy", "99",
				"specyfikacja_platnosciprzelew", "FV1;FV2"));
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.platnosci.GeneratorPlikuPrzelewu.class, variables,
				"transaction", "processId", "activityId");
		assertEquals("pobranie pliku", context.get("status_procesu"));
		WfDocument transfer = document((String) context.get("processId"), "Pliki płatności");
		assertEquals(RUN + "P.imp", transfer.getFile().getFileName());
		assertEquals(List.of("\"Bank\" \"Huta\" \"11\" 1 \"10.00\" \"Bank\" \"Firma\" \"99\" \"FV1\" \"PLN\" \"Huta\" \"Huta\" \"N\" \"\" \"N\" \"\"",
				"\"Bank\" \"Stal\" \"22\" 1 \"20.00\" \"Bank\" \"Firma\" \"99\" \"FV2\" \"PLN\" \"Stal\" \"Stal\" \"N\" \"\" \"N\" \"\""),
				Files.readAllLines(Path.of(transfer.getFile().getFullPath())));
		assertEquals(List.of("koniec"), FinderFactory.getActivityFinder().findOpenedActivities(invoice).stream().map(a -> a.getActivityDefinitionId()).toList());
		// a format the tool does not know makes no file and leaves the status
		variables.put("format_pliku", "Elixir");
		Map<String, Object> unknown = run(com.talrarex.util.extension.P0050.platnosci.GeneratorPlikuPrzelewu.class, variables, "transaction", "processId", "activityId");
		assertEquals("", unknown.get("status_procesu"));
		assertThrows(AssertionError.class, () -> document((String) unknown.get("processId"), "Pliki płatności"));
	}

	/** The one document of the class that the tool's activity of the process holds. */
	private static WfDocument document(String processId, String className) {
		String activityId = FinderFactory.getActivityFinder().findByProcessId(processId).stream()
				.filter(activity -> activity.getActivityDefinitionId().equals("run")).findFirst().orElseThrow().getActivityId();
		List<WfDocument> documents = FinderFactory.getDocumentFinder().getDocumentsFromActivity(processId, activityId).stream()
				.filter(document -> document.getDocumentClassId().equals(ServiceFactory.getDocumentClassService().getDocumentClass(className).getId()))
				.toList();
		assertEquals(1, documents.size());
		return documents.get(0);
	}

	/** A user named by the run, Jan of surname his login, on a position of the run that plays the roles. */
	private static String user(String... roleIds) {
		String login = RUN + "u" + System.nanoTime() % 100000;
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			Session session = root.getBean(SessionFactory.class).getCurrentSession();
			User user = new User(login, "secret");
			user.setFirstName("Jan");
			user.setLastName(login);
			user.setActive(true);
			session.save(user);
			Position position = new Position("Stanowisko", login);
			position.setUser(user);
			for (String roleId : roleIds) {
				Role role = new Role(RUN, "d", roleId);
				session.save(role);
				position.getRoles().add(role);
			}
			session.save(position);
		});
		return login;
	}

	/** Starts a process of the package with the values, and gives its id. */
	private static String start(String packageId, String processDefId, Map<String, Object> variables) {
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(packageId);
		definition.setProcessDefId(processDefId);
		definition.setCreator("admin");
		definition.setVariables(new HashMap<>(variables));
		return ServiceFactory.getProcessService().createProcess(definition);
	}

	/**
	 * Runs the tool as the first activity of a process whose fields hold the given values (a Long one is an INTEGER
	 * field), through the engine's Java class tool agent with the engine's values in the tool's order, and gives the
	 * process's context after it, with its id under "processId".
	 */
	private static Map<String, Object> run(Class<?> tool, Map<String, Object> variables, String... engineValues) {
		String process = "h25t" + System.nanoTime() % 100000000;
		String fields = "";
		for (Map.Entry<String, Object> field : variables.entrySet()) {
			fields += "<DataField Id='" + field.getKey() + "' Name='" + field.getKey() + "'><DataType><BasicType Type='"
					+ (field.getValue() instanceof Long ? "INTEGER" : "STRING") + "'/></DataType></DataField>";
		}
		String formals = "";
		String actuals = "";
		for (String name : engineValues) {
			formals += "<FormalParameter Id='" + name + "' Mode='IN'><DataType><BasicType Type='STRING'/></DataType></FormalParameter>";
			actuals += "<ActualParameter>" + name + "</ActualParameter>";
		}
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='p0050'><DataFields>" + fields + "</DataFields>"
				+ "<Applications><Application Id='tool' Name='tool'><FormalParameters>" + formals + "</FormalParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='run' Name='run'><Implementation>"
				+ "<Tool Id='tool' Type='APPLICATION'><ActualParameters>" + actuals + "</ActualParameters><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='AppClassName' Value='" + tool.getName() + "'/></ExtendedAttributes></Tool>"
				+ "</Implementation></Activity><Activity Id='check' Name='check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='run' To='check'/></Transitions></WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		String processId = start(process + "_pkg", process, variables);
		Map<String, Object> context = new HashMap<>(ServiceFactory.getProcessService().getProcessContext(processId));
		context.put("processId", processId);
		return context;
	}
}
