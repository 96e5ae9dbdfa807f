/*
 * Runs the workflow tools, planned tasks, card controller and invoice data choosers against the
 * full application context. start uploads two XPDL packages, rebuilds their index tables, makes
 * the archive classes and ends leftover waiting processes. Most tests call run, which uploads a
 * one-activity process whose tool activity names the tool class with the engine values in a given
 * order, starts it, and returns the process context. Planned tasks go through schedule, which
 * saves a scheduled-task row, executes it and polls a condition. Every row a test makes carries
 * the RUN prefix, which stop uses to delete them.
 */
package com.talrarex.util.extension.P0050;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.valdador.pwfl.workflow.WorkflowTestContext.fields;
import static com.valdador.pwfl.workflow.WorkflowTestContext.toolProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.upload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.ScheduledTasks;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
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
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.enhydra.shark.SharkEngineManager;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 006_com's workflow tools, each run by the engine's Java class tool agent as a tool activity names it, with the
 * transaction, process and activity in the tool's own order, its planned tasks through their scheduled-task rows, its
 * card controller and the invoices' data choosers that take paths of their own, on the start's root context. The
 * customer's packages "millano" (the order cards "d" and "ko") and "millanoFaktury" (the invoices, "proces_faktur")
 * are uploaded, and their index tables made, as a package update makes them.
 */
class P0050ToolsTest {

	/**
	 * Distinguishes this run's rows. For example, a nanoTime of 123456789012 gives "h2556789012".
	 * stop deletes by this prefix.
	 */
	private static final String RUN = "h25" + System.nanoTime() % 100000000;
	/**
	 * Made once in start and closed in stop.
	 */
	private static XmlWebApplicationContext root;
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		// The full root context that is built from the web application's XML.
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		jdbc = new JdbcTemplate(root.getBean(DataSource.class));
		// Installs a fresh JNDI context and binds the DataSource under the name the tools look up.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/PlusWorkflowResource", root.getBean(DataSource.class));
		// The order-card package with processes "d" and "ko". Each first activity gets the id
		// given to process, followed by koniec.
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='millano' Name='millano'>"
				+ "<WorkflowProcesses>" + process("d", "start", "numer_zlecenia", "aktualizacja", "aktualizacja_karty_d", "status_karty", "klient",
						"marketing_login", "marketing_nazwisko", "status", "zaklad_produkcyjny")
				+ process("ko", "start", "numer_zlecenia", "status_karty") + "</WorkflowProcesses></Package>");
		// the invoices' package, whose first activity the substantive person performs
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='millanoFaktury' Name='millanoFaktury'>"
				+ "<WorkflowProcesses>" + process("proces_faktur", "oczekiwanie_na_status_platnosci", "identyfikator", "nr_barcode").replace(
						"</Implementation></Activity><Activity Id='koniec'", "</Implementation><Performer>mof_osoba_merytoryczna</Performer></Activity><Activity Id='koniec'")
				+ "</WorkflowProcesses></Package>");
		// Makes the engine load the packages it has just been given.
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		// the package update makes the index tables anew (adding a field's column to a table that is there fails: the
		// history of data fields, DatafieldHistory, is no entity of the build)
		jdbc.execute("drop table if exists pm_idx_d, pm_idx_ko, pm_idx_proces_faktur");
		XpdlTools.updateDataBaseAfterSharkPackageUpdate("millano");
		XpdlTools.updateDataBaseAfterSharkPackageUpdate("millanoFaktury");
		// The document classes must exist before any tool files a document.
		archive();
		// Ends processes left waiting by an earlier run so that the planned tasks do not pick them
		// up.
		removeWaiting();
	}

	/** Ends the processes of this test that still wait in an activity that a planned task looks for (the tasks read every one). */
	private static void removeWaiting() {
		// Sets the state directly in the engine's tables. The escaped '\_' is a literal
		// underscore, so only processes started by waiting, whose definitions begin "h25w", are
		// matched, and only while they are open.
		jdbc.update("update activities set state = (select objectid from activitystates where keyvalue = 'TERMINATED') where activitydefinitionid in"
				+ " ('oczekiwanie_na_ksiegowanie', 'interfejs_do_qad_ks', 'oczekiwanie_na_ksiegowa') and processid like '%\\_h25w%'"
				+ " and state in (select objectid from activitystates where name like 'open%')");
	}

	/**
	 * The document classes that the tools file their documents in, made once on the machine in one directory of the
	 * device /tmp/h25-archive (its folder made again where it is gone).
	 */
	private static void archive() throws IOException {
		// The folder is made even when the device already exists, because its row can outlive the
		// folder.
		Files.createDirectories(Path.of("/tmp/h25-archive/h25"));
		// A directory from an earlier run is reused.
		List<Long> directories = jdbc.queryForList("select id from pm_directories where directory_name = 'h25'", Long.class);
		TransactionTemplate transaction = new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
		// getCurrentSession needs a transaction, so the directory is read inside one.
		Directory directory = directories.isEmpty() ? null : transaction.execute(status ->
				root.getBean(SessionFactory.class).getCurrentSession().get(Directory.class, directories.get(0)));
		for (String name : new String[] { "Pliki CSV", "Pliki płatności", "A", "A - załączniki", "B", "B - załączniki", "C", "C - załączniki",
				"D", "D - załączniki" }) {
			// An existing class is skipped, so a rerun only adds the classes that are missing.
			if (ServiceFactory.getDocumentClassService().getDocumentClass(name) != null) {
				continue;
			}
			// The device and directory are made at most once, because directory is no longer null
			// after the first pass.
			if (directory == null) {
				Device device = new Device();
				device.setDeviceName("h25-archive");
				device.setDevicePath("/tmp/h25-archive/");
				device.setDeviceSize(100000L);
				device.setDeviceFreeSpace(100000L);
				// The device is saved first, because the directory refers to it.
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
			// Only the CSV class gets indexes: a date and a text, ordered 0 and 1.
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
		// Waiting processes are ended first, so their activities are not left open.
		removeWaiting();
		for (String table : new String[] { "pm_idx_d", "pm_idx_ko" }) {
			jdbc.update("delete from " + table + " where numer_zlecenia like 'h25%'");
		}
		jdbc.update("delete from pm_idx_proces_faktur where identyfikator like 'h25%'");
		jdbc.update("delete from pm_cust_klient where nazwa_klienta like 'h25%'");
		// The position-role links go first, because they point at the positions deleted below.
		jdbc.update("delete from pm_positionrole where positionid in (select id from pm_positions where positionsymbol like ?)", RUN + "%");
		jdbc.update("update pm_positions set userid = null where positionsymbol like ?", RUN + "%");
		jdbc.update("delete from pm_positions where positionsymbol like ?", RUN + "%");
		// AND binds tighter than OR, so this deletes every role of RUN's package plus those roles
		// of the invoice package that no position plays any more.
		jdbc.update("delete from pm_roles where packageid = ? or packageid = 'millanoFaktury' and id not in (select roleid from pm_positionrole)", RUN);
		jdbc.update("delete from pm_organizationalunits where organizationalunitsymbol like ?", RUN + "%");
		root.close();
	}

	/** A process of the fields whose first activity waits under the id, then ends in "koniec". */
	private static String process(String id, String activityId, String... fields) {
		// Every field is declared as a STRING.
		String dataFields = "";
		for (String field : fields) {
			dataFields += "<DataField Id='" + field + "' Name='" + field + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		}
		// The first activity has no implementation, so a started process waits there until
		// something moves it on to koniec.
		return "<WorkflowProcess Id='" + id + "' Name='" + id + "'><DataFields>" + dataFields + "</DataFields><Activities>"
				+ "<Activity Id='" + activityId + "' Name='a'><Implementation><No/></Implementation></Activity>"
				+ "<Activity Id='koniec' Name='koniec'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='" + activityId + "' To='koniec'/></Transitions></WorkflowProcess>";
	}

	/** A card of the index table of "d" or "ko" under the number, with its status. */
	private static void card(String table, String number, String status) {
		// The processid column holds RUN, not a real process id. The row exists only in the index
		// table.
		jdbc.update("insert into pm_idx_" + table + " (processid, numer_zlecenia, status_karty) values (?, ?, ?)", RUN, number, status);
	}

	private static String status(String table, String number) {
		// queryForObject throws unless exactly one card has the number.
		return jdbc.queryForObject("select status_karty from pm_idx_" + table + " where numer_zlecenia = ?", String.class, number);
	}

	@Test
	void theCardToolsSetTheStatusesOfTheCardsTheyUpdate() {
		String d = RUN + "D1";
		String c = RUN + "C1";
		// Both cards start as W ZMIANIE so that each change can be seen.
		card("d", d, "W ZMIANIE");
		card("ko", c, "W ZMIANIE");
		// The engine values are passed as transaction, processId, activityId, the order this tool
		// takes.
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.gw.P0050ZmienStatus.class,
				Map.of("aktualizacja_karty_d", d, "aktualizacja", c, "status_karty", "NOWA"), "transaction", "processId", "activityId");
		// The process status becomes AKTUALNA, the named D card becomes ARCHIWALNA and the KO card
		// becomes AKTUALNA.
		assertEquals(List.of("AKTUALNA", "ARCHIWALNA", "AKTUALNA"), List.of(context.get("status_karty"), status("d", d), status("ko", c)));
		// This tool takes activityId before processId. Cancelling sets the process to ANULOWANA
		// and returns the D card to AKTUALNA.
		context = run(com.talrarex.util.extension.P0050.gw.P0050AnulujProces.class,
				Map.of("aktualizacja_karty_d", d, "aktualizacja", c, "status_karty", "NOWA"), "transaction", "activityId", "processId");
		assertEquals(List.of("ANULOWANA", "AKTUALNA", "AKTUALNA"), List.of(context.get("status_karty"), status("d", d), status("ko", c)));
		// the packaging card's update: only a card update touches the cards it names
		Map<String, Object> update = Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c", c, "rodzaj_karty", "Aktualizacja karty",
				"status_karty", "NOWA");
		// Each reset to W ZMIANIE makes the next tool's change visible.
		jdbc.update("update pm_idx_d set status_karty = 'W ZMIANIE' where numer_zlecenia = ?", d);
		context = run(com.talrarex.util.extension.P0050.pko.P0050AnulujProces.class, update, "transaction", "activityId", "processId");
		// Cancelling an update returns the D card to AKTUALNA.
		assertEquals(List.of("ANULOWANA", "AKTUALNA"), List.of(context.get("status_karty"), status("d", d)));
		jdbc.update("update pm_idx_d set status_karty = 'W ZMIANIE' where numer_zlecenia = ?", d);
		// The kind is "Nowa karta", so the card stays W ZMIANIE, as the assertion below shows.
		run(com.talrarex.util.extension.P0050.pko.P0050ZamianaStatusuKarty1.class, Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c", c,
				"rodzaj_karty", "Nowa karta"), "transaction", "processId", "activityId");
		assertEquals("W ZMIANIE", status("d", d));
		// With the update kind, both named cards become AKTUALNA.
		run(com.talrarex.util.extension.P0050.pko.P0050ZamianaStatusuKarty1.class, update, "transaction", "processId", "activityId");
		assertEquals(List.of("AKTUALNA", "AKTUALNA"), List.of(status("d", d), status("ko", c)));
		jdbc.update("update pm_idx_ko set status_karty = 'W ZMIANIE' where numer_zlecenia = ?", c);
		// No process status is given, and the KO card named by aktualizacja goes back to AKTUALNA.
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
		// A real D process, whose index row status() then reads, made from card c.
		start("millano", "d", Map.of("numer_zlecenia", d, "aktualizacja", c, "status_karty", "AKTUALNA"));
		card("ko", c, "AKTUALNA");
		// The C card named differs from the one the D card was made from, so neither card changes.
		run(com.talrarex.util.extension.P0050.pko.P0050ZmianaStatusuKarty2.class, Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c",
				RUN + "inna", "aktualizacja", c, "rodzaj_karty", "Aktualizacja karty"), "transaction", "processId", "activityId");
		assertEquals(List.of("AKTUALNA", "AKTUALNA"), List.of(status("d", d), status("ko", c)));
		// The C card now matches, so both cards go W ZMIANIE.
		run(com.talrarex.util.extension.P0050.pko.P0050ZmianaStatusuKarty2.class, Map.of("aktualizacja_karty_d", d, "aktualizacja_karty_c",
				c, "aktualizacja", c, "rodzaj_karty", "Aktualizacja karty"), "transaction", "processId", "activityId");
		assertEquals(List.of("W ZMIANIE", "W ZMIANIE"), List.of(status("d", d), status("ko", c)));
	}

	@Test
	void theClientToolsStoreTheClientAndGiveTheRolesUsers() {
		// Each user gets its own position that plays the given roles of RUN's package.
		String supplier = user("zaopatrzenie", "zaopatrzenie_KDC");
		String logistics = user("logistyka");
		String laboratory = user("laboratorium_KDC");
		// One user plays all three acceptor roles.
		String acceptor = user("akceptujacy_zamowienie_konstrukcji_skladowych_opakowania_pomorza",
				"akceptujacy_zamowienie_na_wzor_opakowania", "akceptujacy_zamowienie_na_karte_opakowania");
		String d = RUN + "D3";
		card("d", d, "AKTUALNA");
		// The same number is used on both index tables.
		card("ko", d, "AKTUALNA");
		// the guarantee card: the supply, logistics and laboratory of the plant, the updated cards go into change
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.gw.P0050ZapisDanychKlienta.class, Map.of("klient", RUN + " Sp. z o.o.",
				"marka_produktu", "Pomorzanka Premium", "aktualizacja_karty_d", d, "aktualizacja", d, "zaopatrzenie_login", "",
				"logistyka_login", "", "laboratorium_login", ""), "processId", "activityId", "transaction");
		// Other users of the same role may be listed as well, so only this one's presence is
		// checked.
		assertTrue(((String) context.get("zaopatrzenie_login")).contains(supplier), context.toString());
		assertTrue(((String) context.get("logistyka_login")).contains(logistics), context.toString());
		assertTrue(((String) context.get("laboratorium_login")).contains(laboratory), context.toString());
		assertEquals(List.of("W ZMIANIE", "W ZMIANIE"), List.of(status("d", d), status("ko", d)));
		// Exactly one client row is stored under the name.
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
		// Each of the three tools stored its client.
		assertEquals(3, jdbc.queryForObject("select count(*) from pm_cust_klient where nazwa_klienta in (?, ?, ?)", Integer.class,
				RUN + " zkso", RUN + " zwwg", RUN + " pko"));
	}

	@Test
	void theGuaranteeCardStartedInMarketingGetsTheNextOrderNumberOfTheYearAndItsInitiator() {
		// The sequence name depends on the current year.
		String year = P0050Tools.getCurrentDate("yyyy");
		// Made if missing so the tool has a sequence to draw from.
		jdbc.execute("create sequence if not exists seq_" + year + "_");
		// The value nextval will return. If is_called is false, that is last_value itself;
		// otherwise it is last_value + 1. For example, last_value 41 with is_called true gives 42.
		long next = jdbc.queryForObject("select case when is_called then last_value + 1 else last_value end from seq_" + year + "_", Long.class);
		String marketing = user();
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.gw.P0050UruchomienieProcesuGW.class, Map.of("marketing_login", "",
				"Initiator", marketing, "numer_zlecenia", "", "marketing_nazwisko", ""), "processId", "activityId", "transaction");
		// The number is the year, "_" and the drawn value minus one in five digits. A next value
		// of 42 gives "<year>_00041".
		assertEquals(year + "_" + String.format("%05d", next - 1), context.get("numer_zlecenia"));
		// The surname field holds the initiator's first name and surname, joined by a space.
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
		// The orderer's first name and surname.
		assertEquals("Jan " + orderer, context.get("zlecajacy_platnosc"));
		// A login that no user has stops the tool.
		assertThrows(RuntimeException.class, () -> run(com.talrarex.util.extension.P0050.platnosci.RozpoczecieProcesu.class,
				Map.of("zlecajacy_platnosc_login", RUN + "nikt", "zlecajacy_platnosc", ""), "transaction", "processId", "activityId"));
		context = run(com.talrarex.util.extension.P0050.faktury.UstawienieStatusuPlatnosci.class, Map.of("status_platnosci", ""),
				"transaction", "processId", "activityId");
		assertEquals("oczekująca na płatność", context.get("status_platnosci"));
		// the booking update in the accounting system only logs: the invoice goes on as it was
		context = run(com.talrarex.util.extension.P0050.faktury.AktualizacjaKsiegowaniaFakturyWQad.class, Map.of("status_platnosci", "x"),
				"transaction", "processId", "activityId");
		assertEquals("x", context.get("status_platnosci"));
	}

	@Test
	void thePaymentModulesSaverReportsAFailedSaveWhereTheActivitysContextCannotBeWritten() throws Exception {
		// With null arguments the save reports failure instead of throwing.
		assertFalse(new com.talrarex.util.extension.P0050.platnosci.ZamkniecieModuluPlatnosci().save(null, RUN + "p", RUN + "a", null,
				List.of()).isSuccess());
	}

	@Test
	void anInvoiceWhoseBarcodeIsAlreadyInAnotherProcessIsMarkedADuplicateWithAComment() {
		// An earlier invoice process already holds barcode B1.
		start("millanoFaktury", "proces_faktur", Map.of("identyfikator", RUN + "F1", "nr_barcode", RUN + "B1"));
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.faktury.StartProces.class, Map.of("nr_barcode", RUN + "B1",
				"duplikat", "NIE"), "transaction", "processId", "activityId");
		// The same barcode in another process makes it a duplicate.
		assertEquals("TAK", context.get("duplikat"));
		// One comment, the class's constant followed by the other process's identifier.
		assertEquals(List.of(com.talrarex.util.extension.P0050.faktury.StartProces.commentForRepeatBarcode + RUN + "F1"), ServiceFactory
				.getCommentService().getCommentsForProcess((String) context.get("processId")).stream().map(c -> c.getComment()).toList());
		// A barcode that no process holds leaves NIE.
		context = run(com.talrarex.util.extension.P0050.faktury.StartProces.class, Map.of("nr_barcode", RUN + "B2", "duplikat", "NIE"),
				"transaction", "processId", "activityId");
		assertEquals("NIE", context.get("duplikat"));
	}

	@Test
	void theSubstantivePersonsAreTheDepartmentsUsersOfTheRoleOfTheInvoicesKind() {
		String ou = RUN + "OU";
		// user() makes the position symbol equal to the login, which the query below relies on.
		String login = user("mof_osoba_merytoryczna");
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			Session session = root.getBean(SessionFactory.class).getCurrentSession();
			OrganizationalUnit unit = new OrganizationalUnit();
			unit.setName("Dział");
			unit.setSymbol(ou);
			session.save(unit);
			// uniqueResult finds the one position, and the change is flushed when the transaction
			// commits.
			session.createQuery("from Position where symbol = :symbol", Position.class).setParameter("symbol", login).uniqueResult()
					.setOrganizationalUnit(unit);
		});
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.faktury.PrzypisanieOpisujacych.class, Map.of("osoba_merytoryczna_login",
				"", "dzial_symbol", ou, "rodzaj_faktury", "kosztowa"), "transaction", "processId", "activityId");
		// A cost invoice finds the role's user in the department.
		assertEquals(login, context.get("osoba_merytoryczna_login"));
		context = run(com.talrarex.util.extension.P0050.faktury.PrzypisanieOpisujacych.class, Map.of("osoba_merytoryczna_login", "",
				"dzial_symbol", ou, "rodzaj_faktury", "magazynowa"), "transaction", "processId", "activityId");
		// A goods invoice uses another role, which no one in the department plays.
		assertEquals("", context.get("osoba_merytoryczna_login"));
	}

	@Test
	void theBookingFileForTheAccountingSystemIsFiledWithTheInvoice() throws Exception {
		Map<String, Object> variables = new HashMap<>(Map.of("weryfikujacy_fakture_login", "kowalski", "nr_faktury", "FV/" + RUN,
				"identyfikator", RUN + "F3", "konto", "400;401", "kwota_brutto_w_walucie", "123.00", "wygnerowano_plik", "NIE"));
		for (String field : new String[] { "nr_barcode", "kod_dostawcy", "data_ksiegowania", "warunek_platnosci", "termin_platnosci", "subkonto",
				"mpk", "waluta", "kurs_wymiany", "rejestr_vat", "srodowisko_podatkowe", "klasa_vat" }) {
			// Fields that only need to be present.
			variables.put(field, "x");
		}
		// the file server's export folder, which the tool copies the file into
		Files.createDirectories(Path.of("/mnt/PLAN/WFOut"));
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.faktury.InterfejsDoQadKsiegowanie.class, variables,
				"transaction", "processId", "activityId");
		// The tool marks the file as generated.
		assertEquals("TAK", context.get("wygnerowano_plik"));
		// The file filed under the CSV class on the tool's activity.
		String file = Files.readString(Path.of(document((String) context.get("processId"), "Pliki CSV").getFile().getFullPath()));
		// The copy's name is the first four characters of the verifier's login, then the invoice
		// number with its '/' replaced by '_'.
		Path copy = Path.of("/mnt/PLAN/WFOut/kowa_FV_" + RUN + ".csv");
		assertEquals(file, Files.readString(copy));
		Files.delete(copy);
		// Every field is quoted and separated by ';'. The line starts with the barcode, then the
		// identifier.
		assertTrue(file.startsWith("\"x\";\"" + RUN + "F3\";"), file);
		// It ends with the gross amount and the four-character login.
		assertTrue(file.trim().endsWith("\"123.00\";\"kowa\""), file);
	}

	@Test
	void theTransferFileIsFiledWithThePaymentAndTheInvoicesWaitingForItGoOn() throws Exception {
		// An invoice waiting for payment, which the tool must move on.
		String invoice = start("millanoFaktury", "proces_faktur", Map.of("identyfikator", RUN + "F4", "nr_barcode", ""));
		// Two transfers, with each field holding one value per transfer, joined by ';'.
		Map<String, Object> variables = new HashMap<>(Map.of("format_pliku", "Videotel", "walutaprzelew", "PLN;PLN", "dostawcaprzelew", "A;B",
				"pelna_nazwaprzelew", "Huta;Stal", "nr_kontaprzelew", "11;22", "suma_fakturprzelew", "10.00;20.00", "id_procesu", RUN + "P",
				"id_faktury", RUN + "F4", "zlecajacy_platnosc_login", "admin", "status_procesu", ""));
		variables.putAll(Map.of("nazwa_banku_nadawcy", "Bank", "nazwa_rachunku_nadwcy", "Firma", "nr_rachunku_nadawcy", "99",
				"specyfikacja_platnosciprzelew", "FV1;FV2"));
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.platnosci.GeneratorPlikuPrzelewu.class, variables,
				"transaction", "processId", "activityId");
		// The process status after the file is made.
		assertEquals("pobranie pliku", context.get("status_procesu"));
		WfDocument transfer = document((String) context.get("processId"), "Pliki płatności");
		// The file is named after id_procesu with ".imp" added.
		assertEquals(RUN + "P.imp", transfer.getFile().getFileName());
		// One line per transfer, with values quoted and separated by spaces.
		assertEquals(List.of("\"Bank\" \"Huta\" \"11\" 1 \"10.00\" \"Bank\" \"Firma\" \"99\" \"FV1\" \"PLN\" \"Huta\" \"Huta\" \"N\" \"\" \"N\" \"\"",
				"\"Bank\" \"Stal\" \"22\" 1 \"20.00\" \"Bank\" \"Firma\" \"99\" \"FV2\" \"PLN\" \"Stal\" \"Stal\" \"N\" \"\" \"N\" \"\""),
				Files.readAllLines(Path.of(transfer.getFile().getFullPath())));
		// The invoice named by id_faktury has moved on to koniec.
		assertEquals(List.of("koniec"), FinderFactory.getActivityFinder().findOpenedActivities(invoice).stream().map(a -> a.getActivityDefinitionId()).toList());
		// a format the tool does not know stops the tool
		variables.put("format_pliku", "Elixir");
		assertThrows(RuntimeException.class, () -> run(com.talrarex.util.extension.P0050.platnosci.GeneratorPlikuPrzelewu.class, variables,
				"transaction", "processId", "activityId"));
	}

	@Test
	void theDCardOrderedFromAPackagingCardStartsWithItsValuesAndTheUpdatedCardsChange() {
		String c = RUN + "C5";
		String d = RUN + "D5";
		card("ko", c, "AKTUALNA");
		card("d", d, "AKTUALNA");
		String realizer = user();
		// The escaped underscores match only ids that end in "_millano_d".
		String dProcesses = "select id from processes where id like '%\\_millano\\_d'";
		// The D processes that exist before the tool, so the new one can be singled out.
		List<String> before = jdbc.queryForList(dProcesses, String.class);
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.pko.P0050UruchomProcesGW.class, Map.of("realizator_login", realizer,
				"numer_zlecenia", c, "klient", "Huta", "aktualizacja_karty_d", d, "aktualizacja_karty_c", c, "rodzaj_karty", "Aktualizacja karty",
				"status_karty", "NOWA"), "processId", "activityId", "transaction");
		// The process becomes AKTUALNA, the C card becomes ARCHIWALNA and the updated D card goes
		// W ZMIANIE.
		assertEquals(List.of("AKTUALNA", "ARCHIWALNA", "W ZMIANIE"), List.of(context.get("status_karty"), status("ko", c), status("d", d)));
		List<String> started = jdbc.queryForList(dProcesses, String.class).stream().filter(id -> !before.contains(id)).toList();
		// Exactly one new D process is started.
		assertEquals(1, started.size());
		Map<String, Object> dCard = ServiceFactory.getProcessService().getProcessContext(started.get(0));
		// The new card carries the C number, client, D number, status and realizer, and the name
		// ends with a newline.
		assertEquals(List.of(c, "Huta", d, "NOWA", realizer, "Jan " + realizer + "\n"), List.of(dCard.get("aktualizacja"), dCard.get("klient"),
				dCard.get("aktualizacja_karty_d"), dCard.get("status_karty"), dCard.get("marketing_login"), dCard.get("marketing_nazwisko")));
		// a card of no kind starts no D card
		assertThrows(RuntimeException.class, () -> run(com.talrarex.util.extension.P0050.pko.P0050UruchomProcesGW.class, Map.of("realizator_login",
				realizer, "numer_zlecenia", c), "processId", "activityId", "transaction"));
	}

	@Test
	void theCardsArePrintedFromTheirTemplatesIntoTheirClassesAndTheCardsTheyUpdateChange() throws Exception {
		Path template = Files.createTempFile("h25karta", ".docx");
		try (XWPFDocument docx = new XWPFDocument(); OutputStream out = Files.newOutputStream(template)) {
			// One run holds the whole text, so each placeholder between '@' signs stays in one
			// piece for replacement.
			docx.createParagraph().createRun().setText("Karta @indeks_krajowy@ od @przekazujacy_na_produkcje@ dla @realizator_login@");
			docx.write(out);
		}
		// The old GW template is removed as well, so a card that needs it fails.
		jdbc.update("delete from pm_doc_templates where templatename in ('GW', 'GW_old', 'KO')");
		// Both the GW and KO templates point at the same file.
		jdbc.update("insert into pm_doc_templates (id, templatename, templatepath) values (nextval('pm_doc_templates_id_seq'), 'GW', ?),"
				+ " (nextval('pm_doc_templates_id_seq'), 'KO', ?)", template.toString(), template.toString());
		String laboratory = user();
		String d = RUN + "D10";
		String c = RUN + "C10";
		card("d", d, "W ZMIANIE");
		card("ko", c, "W ZMIANIE");
		// the guarantee card D: an empty national index takes the export one, in the process and on the card
		Map<String, Object> context = run(com.talrarex.util.extension.P0050.gw.P0050GenerujKarteGW.class, Map.of("indeks_krajowy", "-",
				"indeks_eksportowy", "E1", "laboratorium_login", laboratory, "marketing_nazwisko", "Nowak", "stan_magazynowy_oj", "10",
				"aktualizacja_karty_d", d, "aktualizacja", c), "transaction", "activityId", "processId", "docids");
		assertEquals(List.of("E1", "ARCHIWALNA", "AKTUALNA"), List.of(context.get("indeks_krajowy"), status("d", d), status("ko", c)));
		// The name of the laboratory user fills przekazujacy_na_produkcje.
		assertTrue(pdf((String) context.get("processId"), "D").startsWith("Karta E1 od Jan " + laboratory), pdf((String) context.get("processId"), "D"));
		// an old card without the stock level needs the old template, which is not there
		assertThrows(RuntimeException.class, () -> run(com.talrarex.util.extension.P0050.gw.P0050GenerujKarteGW.class, Map.of("indeks_krajowy", "K1",
				"laboratorium_login", laboratory, "marketing_nazwisko", "Nowak", "aktualizacja_karty_d", "", "aktualizacja", ""),
				"transaction", "activityId", "processId", "docids"));
		// the packaging card C: the order's realizers and dividers where no realizer is chosen
		String realizer = user("realizujacy_zamowienie_na_karte_opakowania");
		String divider = user("rozdzielajacy_zamowienie_na_karte_opakowania");
		context = run(com.talrarex.util.extension.P0050.pko.P0050GenerujKartePKO.class, Map.of("realizator_login", "", "data_wydruku", ""),
				"transaction", "activityId", "processId", "docids");
		List<String> realizers = List.of(((String) context.get("realizator_login")).split(";"));
		// The realizer comes before the divider in the ';' list.
		assertTrue(realizers.contains(realizer) && realizers.contains(divider) && realizers.indexOf(realizer) < realizers.indexOf(divider), realizers.toString());
		// The print date stays empty.
		assertEquals("", context.get("data_wydruku"));
		assertTrue(pdf((String) context.get("processId"), "C").contains(realizer), pdf((String) context.get("processId"), "C"));
	}

	/** The text of the PDF of the class that the tool's activity holds. */
	private static String pdf(String processId, String className) throws IOException {
		// Only the first page is read, with surrounding whitespace trimmed.
		return new PdfTextExtractor(new PdfReader(document(processId, className).getFile().getFullPath())).getTextFromPage(1).trim();
	}

	@Test
	void theCardServiceGivesTheRealisedCurrentDCardAndMovesItsDocumentsToTheNewCard() throws Exception {
		String d = RUN + "D6";
		// A realised, current D card under the number, for the controller to find.
		String old = start("millano", "d", Map.of("numer_zlecenia", d, "klient", "Huta", "zaklad_produkcyjny", "KDC Pomorzanka", "status",
				"ZREALIZOWANE", "status_karty", "AKTUALNA"));
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new com.valdador.pwfl.MilanoController()).build();
		// The process and activity ids are not checked against anything here. The D number selects
		// the card.
		String data = mvc.perform(get("/milano/pko/processdata").param("sProcessId", "p").param("sActivityId", "a").param("aktualizacja", "")
				.param("aktualizacjaTypKarty", "D").param("userLogin", "jan").param("aktualizacjaKartyC", "").param("aktualizacjaKartyD", d)
				.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
		// The answer carries the card's data and its process id as oldProcessId.
		assertTrue(data.contains("\"klient\":\"Huta\"") && data.contains("\"oldProcessId\":\"" + old + "\""), data);
		// A number with no card gives the BRAKDANYCH error object.
		assertEquals("{\"error\":\"BRAKDANYCH\"}", mvc.perform(get("/milano/pko/processdata").param("sProcessId", "p").param("sActivityId", "a")
				.param("aktualizacja", "").param("aktualizacjaTypKarty", "D").param("userLogin", "jan").param("aktualizacjaKartyC", "")
				.param("aktualizacjaKartyD", RUN + "brak").accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
		// the old card's D document goes, as an attachment (D - załączniki), to the new card's open activity
		com.valdador.pwfl.archive.util.DocumentDefinition definition = new com.valdador.pwfl.archive.util.DocumentDefinition();
		definition.setDocumentClassId(ServiceFactory.getDocumentClassService().getDocumentClass("D").getId());
		definition.setFileName("karta.pdf");
		definition.setUserName("admin");
		definition.setDescription("karta");
		definition.setIndexes(new HashMap<>());
		definition.setInputStream(new java.io.ByteArrayInputStream("karta D".getBytes()));
		// The stored document is attached to the old process only.
		ServiceFactory.getDocumentService().attachDocumentToProcess(ServiceFactory.getDocumentService().addDocument(definition), "admin", old, null);
		String card = start("millano", "d", Map.of("numer_zlecenia", RUN + "D7"));
		// The new card's first open activity, which receives the document.
		String activity = FinderFactory.getActivityFinder().findOpenedActivities(card).get(0).getActivityId();
		// The answer is not read; the moved documents are checked below.
		mvc.perform(get("/milano/pko/processdocumentD").param("oldProcessId", old).param("processId", card).param("activityId", activity)
				.param("aktualizacjaTypKarty", "D").param("userLogin", "admin"));
		List<WfDocument> moved = FinderFactory.getDocumentFinder().getDocumentsFromActivity(card, activity);
		// The document arrives under the attachments class, not under D.
		assertEquals(List.of(ServiceFactory.getDocumentClassService().getDocumentClass("D - załączniki").getId()),
				moved.stream().map(WfDocument::getDocumentClassId).toList());
		// The content is unchanged.
		assertEquals("karta D", Files.readString(Path.of(moved.get(0).getFile().getFullPath())));
	}

	@Test
	void theInvoiceChoosersGiveThePaymentTermsTheRatesAndTheUsersOfTheRoles() throws Exception {
		// the payment terms: the days from the start item
		assertEquals(List.of("5", "6", "7"), chooser("DCWarunekPlatnosci", 5, 3, Map.of(), Map.of()).stream().map(r -> r.get("warunek_platnosci")).toList());
		// the currencies of the stored query, each with its last rate before the day, one where there is none
		jdbc.update("delete from pm_cuf_currencyExchangeRate where code like 'H25%'");
		jdbc.update("insert into pm_cuf_currencyExchangeRate (code, rate, date) values ('H25E', 4.25, '2026-03-02 12:00:00')");
		// The quotes are doubled inside the SQL literal. The stored query lists one code with a
		// rate and one without.
		jdbc.update("insert into pm_datachooser_queries (name, query) values ('h25_waluta', 'select waluta from (values (''H25E''), (''H25X'')) as t(waluta)')"
				+ " on conflict (name) do update set query = excluded.query");
		Map<String, String> rates = new java.util.TreeMap<>();
		for (Map<String, String> row : chooser("DCWaluta", 0, 10, Map.of("data_kursu_wymiany", "2026-03-04"), Map.of("NameForQuery", "h25_waluta"))) {
			// Trailing zeros are stripped so scale does not matter: 4.2500 becomes "4.25".
			rates.put(row.get("waluta"), new java.math.BigDecimal(row.get("kurs_waluty")).stripTrailingZeros().toPlainString());
		}
		// H25X has no rate before the day, so it gets 1.
		assertEquals(Map.of("H25E", "4.25", "H25X", "1"), rates);
		jdbc.update("delete from pm_cuf_currencyExchangeRate where code like 'H25%'");
		jdbc.update("delete from pm_datachooser_queries where name = 'h25_waluta'");
		// the substantive persons of the department: the users of the role of the invoice's kind there
		String ou = RUN + "OU2";
		// A package:process:role id makes the role in the invoice process itself.
		String substantive = user("millanoFaktury:proces_faktur:mof_osoba_merytoryczna");
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			Session session = root.getBean(SessionFactory.class).getCurrentSession();
			OrganizationalUnit unit = new OrganizationalUnit();
			unit.setName("Dział");
			unit.setSymbol(ou);
			session.save(unit);
			session.createQuery("from Position where symbol = :symbol", Position.class).setParameter("symbol", substantive).uniqueResult()
					.setOrganizationalUnit(unit);
		});
		// Only users of the cost role in this department are returned.
		assertEquals(List.of(substantive), chooser("DCOsobaMerytoryczna", 0, 10, Map.of("rodzaj_faktury", "kosztowa", "dzial_symbol", ou), Map.of())
				.stream().map(r -> r.get("userName")).toList());
		assertEquals(List.of(), chooser("DCOsobaMerytoryczna", 0, 10, Map.of("rodzaj_faktury", "magazynowa", "dzial_symbol", ou), Map.of()));
		// the size counts its own criteria, not the last list's
		assertEquals(1, new com.talrarex.util.extension.P0050.faktury.DCOsobaMerytoryczna().getDataChooserResultSize(
				new HashMap<>(Map.of("rodzaj_faktury", "kosztowa", "dzial_symbol", ou)), new HashMap<>()));
		// the verifiers of each kind of invoice, of the accounting roles of the invoice's process
		String costs = user("millanoFaktury:proces_faktur:mof_ksiegowosc_faktura_kosztowa");
		String goods = user("millanoFaktury:proces_faktur:mof_ksiegowosc_faktura_magazynowa");
		String invoice = start("millanoFaktury", "proces_faktur", Map.of("identyfikator", RUN + "F8", "nr_barcode", ""));
		// One row per invoice kind, each with the user of that kind's accounting role.
		assertEquals(List.of("kosztowa=" + costs, "magazynowa=" + goods), chooser("DCRodzajFaktury", 0, 10, Map.of("processId", invoice), Map.of())
				.stream().map(r -> r.get("rodzaj_faktury") + "=" + r.get("weryfikujacy_fakture_login")).toList());
	}

	@Test
	void theSettersPutTheAcceptingUserAndTheSuppliersDecreeIntoTheInvoice() throws Exception {
		String login = user();
		// The parameters name the fields to fill with the form user's login and name.
		Map<String, Object> result = setter("setters.UstawBiezacegoUzytkownika").set(new AcceptanceActivityForm("p", "a", login, new HashMap<>()),
				new CustomParameter("zatwierdzajacy_login", ""), new CustomParameter("zatwierdzajacy", ""));
		assertEquals(List.of(login, "Jan " + login), List.of(result.get("zatwierdzajacy_login"), result.get("zatwierdzajacy")));
		// Made as a plain table if no such view exists, so rows can be inserted.
		jdbc.execute("create table if not exists pm_cust_konto_nip_view (nip varchar(255), konto varchar(255), subkonto varchar(255), mpk varchar(255))");
		jdbc.update("delete from pm_cust_konto_nip_view where nip like 'h25%'");
		jdbc.update("insert into pm_cust_konto_nip_view values (?, '400', '01', 'M1')", RUN + "NIP");
		result = setter("faktury.UstawDekretDlaDostawcy").set(new AcceptanceActivityForm("p", "a", "jan", new HashMap<>(Map.of("nip", RUN + "NIP",
				"kwota_brutto_w_walucie", "123.00"))));
		// One decree row covering 100 percent, with the net amount taken from the gross.
		assertEquals(List.of("400", "01", "M1", "100", "123.00"), List.of(result.get("konto"), result.get("subkonto"), result.get("mpk"),
				result.get("procent"), result.get("kwota_netto_w_walucie_dekret")));
		// a supplier of no decree leaves the invoice as it was
		result = setter("faktury.UstawDekretDlaDostawcy").set(new AcceptanceActivityForm("p", "a", "jan", new HashMap<>(Map.of("nip", RUN + "O'X",
				"kwota_brutto_w_walucie", "1.00"))));
		assertEquals(Map.of("nip", RUN + "O'X", "kwota_brutto_w_walucie", "1.00"), result);
		jdbc.update("delete from pm_cust_konto_nip_view where nip like 'h25%'");
	}

	/** The setter of the class name under P0050, loaded as an acceptance names it. */
	private static VariablesSetter setter(String name) throws Exception {
		// Loaded by name through PlusClassLoader, as an acceptance names it.
		return (VariablesSetter) new com.talrarex.util.classLoader.PlusClassLoader().forName("com.talrarex.util.extension.P0050." + name)
				.getDeclaredConstructor().newInstance();
	}

	/** The rows of the invoices' data chooser of the name, loaded by its class name as a form declares it. */
	private static List<Map<String, String>> chooser(String name, int start, int limit, Map<String, String> criteria, Map<String, String> keys)
			throws Exception {
		com.talrarex.util.form.datachooser.DataChooser chooser = (com.talrarex.util.form.datachooser.DataChooser) new com.talrarex.util.classLoader.PlusClassLoader()
				.forName("com.talrarex.util.extension.P0050.faktury." + name).getDeclaredConstructor().newInstance();
		// Empty sort field and direction, with mutable copies of both maps.
		return chooser.getDataChooserResult(start, limit, "", "", new HashMap<>(criteria), new HashMap<>(keys));
	}

	@Test
	void thePlannedBookingTasksAcceptTheInvoicesWaitingForTheBooking() throws Exception {
		// An invoice waiting for booking, marked as not booked.
		String booking = waiting("oczekiwanie_na_ksiegowanie", Map.of("status_ksiegowania", "Nie księgowane"));
		// A process waiting in an activity of this run's own id.
		String waiting = waiting(RUN + "_czeka", Map.of("handlowiec_login", "admin"));
		// The task runs until the invoice leaves the booking wait.
		schedule(com.talrarex.util.extension.P0050.planedTask.CheckAccountingStates.class, "check", () -> !open(booking).contains("oczekiwanie_na_ksiegowanie"));
		assertEquals(List.of("koniec"), open(booking));
		assertEquals("Zaksięgowane", ServiceFactory.getProcessService().getProcessContext(booking).get("status_ksiegowania"));
		// Parameters: the activity definition, the action, the user and an empty last value.
		schedule(com.talrarex.util.extension.P0050.planedTask.SendToNextTask.class, "acceptAllTaskByActivityDeff",
				() -> open(waiting).contains("koniec"), RUN + "_czeka", "akceptuj", "admin", "");
		assertEquals(List.of("koniec"), open(waiting));
	}

	@Test
	void thePlannedExportFilesTheBufferedCostInvoicesAndKeepsThoseItCannotWrite() throws Exception {
		Map<String, Object> invoice = new HashMap<>(Map.of("rodzaj_faktury", "kosztowa", "konto", "400;401", "subkonto", "01;02", "mpk", "M1;M2",
				"identyfikator", RUN + "F5", "kwota_netto_w_walucie_dekret", "60.00;40.00", "kwota_brutto_w_walucie", "123.00", "warunek_platnosci", 30L));
		for (String field : new String[] { "spolka", "osoba_merytoryczna", "kod_dostawcy", "waluta", "nr_faktury", "data_rejestracji" }) {
			invoice.put(field, "x");
		}
		String exported = waiting("interfejs_do_qad_ks", invoice);
		invoice.put("identyfikator", RUN + "F6");
		// The second invoice has no kind, so the export leaves it waiting.
		invoice.remove("rodzaj_faktury");
		String kept = waiting("interfejs_do_qad_ks", invoice);
		schedule(com.talrarex.util.extension.P0050.planedTask.GenerateImportFile.class, "generateCSV", () -> open(exported).contains("koniec"));
		assertEquals(List.of("koniec"), open(exported));
		assertEquals(List.of("interfejs_do_qad_ks"), open(kept));
		List<String> files;
		// The filed CSV is found by its content anywhere under the archive folder.
		try (var paths = Files.walk(Path.of("/tmp/h25-archive"))) {
			files = paths.filter(Files::isRegularFile).map(P0050ToolsTest::read).filter(file -> file.contains(RUN + "F5")).toList();
		}
		assertEquals(1, files.size());
		// The kept process is removed here, once it has been checked.
		ServiceFactory.getProcessService().deleteProcess(kept);
		String[] lines = files.get(0).split("\\R");
		// One line per decree row. The -1 keeps trailing empty fields, giving 70.
		assertEquals(List.of(2, 70), List.of(lines.length, lines[0].split(";", -1).length));
		assertEquals(List.of("'" + RUN + "F5'", "123.00", "'400'", "'02'", "60.00", "'30'"),
				List.of(lines[0].split(";")[2], lines[0].split(";")[4], lines[0].split(";")[19], lines[1].split(";")[20], lines[0].split(";")[57],
						lines[0].split(";")[15]));
	}

	@Test
	void thePlannedDecreeImportAddsTheAccountingSystemsLinesToTheWaitingInvoiceAndSendsItToBooking() throws Exception {
		String invoice = waiting("oczekiwanie_na_ksiegowa", Map.of("identyfikator", RUN + "F7", "konto", "400", "subkonto", "01", "mpk", "M1",
				"projekt", "P1", "kwota_netto_w_walucie_dekret", "10", "status_faktury", ""));
		Path folder = Files.createTempDirectory("h25qad");
		// The file name starts with the invoice identifier. Columns 2 to 6 hold account,
		// sub-account, cost centre, project and an amount with a decimal comma.
		Files.writeString(folder.resolve(RUN + "F7_dekret.csv"), "a;b;401;02;M2;P2;5,50\n");
		// A file whose name matches no waiting invoice.
		Files.writeString(folder.resolve("inna.csv"), "a;b;409;09;M9;P9;1\n");
		// a short row: the file stays for the next run
		waiting("oczekiwanie_na_ksiegowa", Map.of("identyfikator", RUN + "F9", "konto", ""));
		// A row with only three columns.
		Files.writeString(folder.resolve(RUN + "F9_dekret.csv"), "a;b;401\n");
		schedule(com.talrarex.util.extension.P0050.faktury.InterfejsZQadKsiegowanie.class, "loadDekert", () -> open(invoice).contains("koniec"),
				folder.toString());
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(invoice);
		// Each value is added after a ';', 5,50 becomes 5.50, and the status is set.
		assertEquals(List.of("400;401", "01;02", "M1;M2", "P1;P2", "10;5.50", "w weryfikacji księgowej"), List.of(context.get("konto"),
				context.get("subkonto"), context.get("mpk"), context.get("projekt"), context.get("kwota_netto_w_walucie_dekret"), context.get("status_faktury")));
		// Only the imported file is removed; the short one and the unmatched one stay.
		assertEquals(List.of(RUN + "F9_dekret.csv", "inna.csv"), Arrays.stream(folder.toFile().list()).sorted().toList());
	}

	@Test
	void thePlannedGoodsReceiptImportNumbersEachLineByItsOrderReceiptAndLine() throws Exception {
		jdbc.execute("create table if not exists pm_cust_pz (numer_zz_pz varchar(255), nr_pz varchar(255), nr_lini varchar(255), id_pz varchar(255))");
		Path file = Files.createTempFile("h25pz", ".csv");
		// Columns 0 to 2 are the order, the receipt and the line.
		Files.writeString(file, "ZZ1;PZ7;3\nZZ2;PZ8;1\n");
		schedule(com.talrarex.util.extension.P0050.planedTask.ImprtPZFormCSV.class, "updateCsvPZ",
				() -> jdbc.queryForObject("select count(*) from pm_cust_pz where id_pz is not null", Integer.class) == 2, file.toString(), "pm_cust_pz",
				"numer_zz_pz,nr_pz,nr_lini", "0,1,2", "string,string,string");
		// id_pz joins the three values with '_'.
		assertEquals(List.of("ZZ1_PZ7_3", "ZZ2_PZ8_1"), jdbc.queryForList("select id_pz from pm_cust_pz order by id_pz", String.class));
	}

	@Test
	void aDCardIsRemovedByItsNumberOnlyWhereOneProcessHoldsIt() throws Exception {
		String single = start("millano", "d", Map.of("numer_zlecenia", RUN + "D8"));
		String twice = start("millano", "d", Map.of("numer_zlecenia", RUN + "D9"));
		// Number D9 is held by two processes.
		start("millano", "d", Map.of("numer_zlecenia", RUN + "D9"));
		// Two card numbers joined by ';'.
		schedule(com.talrarex.util.extension.P0050.planedTask.ToolsPlanedTask.class, "removeProcessDByCardNo",
				() -> FinderFactory.getActivityFinder().findByProcessId(single).isEmpty(), RUN + "D8;" + RUN + "D9");
		assertTrue(FinderFactory.getActivityFinder().findByProcessId(single).isEmpty());
		// The process of the number held twice is kept.
		assertEquals(List.of("start"), open(twice));
	}

	private static String read(Path file) {
		try {
			// Any file that cannot be read counts as empty, so the walk goes on.
			return Files.readString(file);
		} catch (IOException e) {
			return "";
		}
	}

	/** The definitions of the process's open activities. */
	private static List<String> open(String processId) {
		return FinderFactory.getActivityFinder().findOpenedActivities(processId).stream().map(a -> a.getActivityDefinitionId()).toList();
	}

	/** A process of its own definition that holds the values (a Long one in an INTEGER field) and waits in the activity of the id. */
	private static String waiting(String activityId, Map<String, Object> variables) {
		// A new definition for each call. The "h25w" prefix is what removeWaiting matches.
		String process = "h25w" + System.nanoTime() % 100000000;
		// The field declarations are inserted into the process's empty DataFields.
		upload(process + "_pkg", process(process, activityId).replace("<DataFields></DataFields>", "<DataFields>" + fields(variables) + "</DataFields>"));
		return start(process + "_pkg", process, variables);
	}

	/** Runs the class's method with the text parameters as a scheduled task's row names it, and waits until it is done. */
	private static void schedule(Class<?> type, String method, java.util.function.BooleanSupplier done, String... parameters) throws Exception {
		// Named by RUN and the time, so each task row is new.
		ScheduledTasksTable task = new ScheduledTasksTable(RUN + "-" + System.nanoTime(), "", false, type.getName(), method, new Date(), null, null,
				false, 1L, true, null);
		task.setPeriodUnit(PeriodUnit.HOURS);
		// The task is periodic, with a period of one hour.
		task.setPlanMode(PlanMode.PERIODIC);
		for (int i = 0; i < parameters.length; i++) {
			// Every parameter is a String, numbered from 1 in the order given.
			task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, String.class.getName(), parameters[i], i + 1));
		}
		ScheduledTasksTableDAO.save(task);
		// Runs the task now instead of waiting for its plan.
		ScheduledTasks.executeScheduledTaskMethod(task.getId());
		// Polls every 100 ms for up to 100 tries (10 s). It does not fail on timeout; the
		// assertions after it do.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// A further 300 ms so work that follows the condition can finish before the row is
		// deleted.
		Thread.sleep(300);
		ScheduledTasksTableDAO.delete(task.getId());
	}

	/** The one document of the class that the tool's activity of the process holds. */
	private static WfDocument document(String processId, String className) {
		// The tool's activity has the definition id "run"; orElseThrow fails the test if it is
		// missing.
		String activityId = FinderFactory.getActivityFinder().findByProcessId(processId).stream()
				.filter(activity -> activity.getActivityDefinitionId().equals("run")).findFirst().orElseThrow().getActivityId();
		List<WfDocument> documents = FinderFactory.getDocumentFinder().getDocumentsFromActivity(processId, activityId).stream()
				.filter(document -> document.getDocumentClassId().equals(ServiceFactory.getDocumentClassService().getDocumentClass(className).getId()))
				.toList();
		// Exactly one document of the class must be there.
		assertEquals(1, documents.size());
		return documents.get(0);
	}

	/**
	 * A user named by the run, Jan of surname his login, on a position of the run that plays the roles (a role of the
	 * run's package, or one given as package:process:role).
	 */
	private static String user(String... roleIds) {
		// The login is RUN, "u" and up to five digits of the time.
		String login = RUN + "u" + System.nanoTime() % 100000;
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			Session session = root.getBean(SessionFactory.class).getCurrentSession();
			User user = new User(login, "secret");
			user.setFirstName("Jan");
			// The surname is the login, so "first name, surname" checks name this user alone.
			user.setLastName(login);
			user.setActive(true);
			session.save(user);
			Position position = new Position("Stanowisko", login);
			position.setUser(user);
			for (String roleId : roleIds) {
				String[] names = roleId.split(":");
				// Three parts give package, process and role. Anything else is a role of RUN's
				// package under process "d".
				Role role = names.length == 3 ? new Role(names[0], names[1], names[2]) : new Role(RUN, "d", roleId);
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
		// The process starts at once in its first activity.
		return ServiceFactory.getProcessService().createProcess(definition);
	}

	/**
	 * Runs the tool as the first activity of a process whose fields hold the given values (a Long one is an INTEGER
	 * field), through the engine's Java class tool agent with the engine's values in the tool's order, and gives the
	 * process's context after it, with its id under "processId".
	 */
	private static Map<String, Object> run(Class<?> tool, Map<String, Object> variables, String... engineValues) {
		// A new definition for each call, so tools with different fields do not clash.
		String process = "h25t" + System.nanoTime() % 100000000;
		// The tool's activity passes the engine values in the order given, which must match the
		// tool's own order.
		upload(process + "_pkg", toolProcess(process, fields(variables), tool.getName(), engineValues));
		String processId = start(process + "_pkg", process, variables);
		// A mutable copy, so the process id can be added under "processId".
		Map<String, Object> context = new HashMap<>(ServiceFactory.getProcessService().getProcessContext(processId));
		context.put("processId", processId);
		return context;
	}
}
