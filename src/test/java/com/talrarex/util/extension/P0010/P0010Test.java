/*
 * Runs one module's plant tools, order servlet, category chooser, voucher label and e-invoice
 * index mapping against the full application context. The plant's external database is an
 * in-memory H2 database in SQL Server mode, bound into JNDI under the DNS name stored for the
 * plant. start() writes the plant and its categories into the application database, then fills the
 * external tables with one voucher, one supplier, one invoice and two orders. Tools are reached by
 * class name or through a tool process that WorkflowTestContext uploads and starts, so their
 * parameter counts and order must match these calls.
 */
package com.talrarex.util.extension.P0010;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.valdador.pwfl.workflow.WorkflowTestContext.fields;
import static com.valdador.pwfl.workflow.WorkflowTestContext.startProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.toolProcess;
import static com.valdador.pwfl.workflow.WorkflowTestContext.upload;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.extension.P0010EFakturaMappings;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Store;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The P0010 module's jobs over a plant that the test stores: the purchase categories' data chooser, and the
 * Movex tools, which reach the plant's Movex database by its JNDI name, here an H2 database in SQL Server mode
 * with Movex's tables (schema/movex/movex.sql), read by the queries of PlusWorkflow.conf; and the e-invoices' index
 * mapping of a mail fetched over POP3.
 */
@SuppressWarnings("deprecation")
class P0010Test {

	/**
	 * The nanoTime remainder keeps the suffix to at most eight digits, giving each run its own
	 * process, template and document class names.
	 */
	private static final String RUN = "h26m" + System.nanoTime() % 100000000;
	private static XmlWebApplicationContext context;
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		// The context comes from the web application's applicationContext.xml; jdbc works on its
		// main DataSource.
		context = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// Rows are cleared by the h26- prefix before insertion, so reruns on a kept database do
		// not duplicate them.
		jdbc.update("delete from pm_cust_swd_zaklad where zaklad like 'h26-%'");
		// Plant h26-Z1 has company 100, division H26 and library MVXJDTA. Its DNS name h26_movex
		// is the JNDI name bound at the end of start(), and its plain password is what the
		// password test sees encrypted.
		jdbc.update("insert into pm_cust_swd_zaklad (zaklad, company, division, library, dnsname, dbpassword) values"
				+ " ('h26-Z1', '100', 'H26', 'MVXJDTA', 'h26_movex', 'sekret')");
		jdbc.update("delete from pm_cust_swd_kategoriezaklad where zaklad like 'h26-%'");
		// Two categories belong to h26-Z1 and one to h26-Z2, so the chooser's filtering by plant
		// shows in its result.
		jdbc.update("insert into pm_cust_swd_kategoriezaklad values ('h26-Z1', 'biuro', 'jan'), ('h26-Z1', 'paliwo', 'ewa'), ('h26-Z2', 'inne', 'ola')");

		JdbcDataSource movex = new JdbcDataSource();
		// MODE makes H2 accept SQL Server syntax, DB_CLOSE_DELAY=-1 keeps the in-memory database
		// alive after its last connection closes, and INIT runs the schema script from the
		// classpath when connecting.
		movex.setURL("jdbc:h2:mem:h26movex;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/movex/movex.sql'");
		JdbcTemplate movexJdbc = new JdbcTemplate(movex);
		// Voucher 7001 has two ledger lines, -120.50 on the C side and 120.50 on the D side. They
		// become the rows of the label's table.
		movexJdbc.update("insert into MVXJDTA.FGLEDG (EGCONO, EGDIVI, EGYEA4, EGVONO, EGAIT1, EGVTXT, EGACAM, EGDBCR) values"
				+ " ('100', 'H26', 2024, '7001', '244032', 'FV74/2024', -120.50, 'C'), ('100', 'H26', 2024, '7001', '264010', 'FV74/2024', 120.50, 'D')");
		// The supplier code has a trailing blank and the name a leading one; the tool's output has
		// neither.
		movexJdbc.update("insert into MVXJDTA.CIDMAS (IDCONO, IDSUNO, IDSUNM, IDCSCD, IDVRNO, IDADR1) values ('100', '70435 ', ' Dostawca SA', 'PL', '1234563218', 'ul. Polna 1')");
		// Voucher 7001's invoice: amounts -123.00 and -23.00, currency EUR, rate 4.0 and four
		// yyyymmdd dates.
		movexJdbc.update("insert into MVXJDTA.FPLEDG values ('100', 'H26', '7001', '70435 ', 'FV/1', -123.00, -23.00, 'EUR', 4.0, 20240105, 20240107, 20240110, 20240201, 'PRZ')");
		// Order Z-2 has a null delivery-terms column, which the servlet must still handle.
		movexJdbc.update("insert into MVXJDTA.MPHEAD values ('100', 'H26', 'Z-1', '70435 ', 20240105, 'PLN', 20240120, 'DAP', '30'),"
				+ " ('100', 'H26', 'Z-2', '70435 ', 20240106, 'PLN', 20240121, null, '30')");
		// Z-1 has two lines: 100 items at unit price 12.345 worth 1234.5, and 2 items at 50 worth
		// 100. Z-2 has one line.
		movexJdbc.update("insert into MVXJDTA.MPLINE values ('100', 'Z-1', 1, 'Papier', 12.345, 'szt', 100, 1234.5), ('100', 'Z-1', 2, 'Toner', 50, 'szt', 2, 100),"
				+ " ('100', 'Z-2', 1, 'Klej', 1, 'szt', 5, 5)");
		// emptyActivatedContextBuilder belongs to Spring's deprecated JNDI mock, hence the class's
		// deprecation suppression. Binding at java:comp/env/h26_movex lets the tools find the
		// plant database by its DNS name.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/h26_movex", movex);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	void categoriesOfThePlantAndNoneWithoutAPlant() {
		PlusClassLoader loader = new PlusClassLoader();
		// executeClassMethod finds getDataChooserResult by these exact parameter types, so
		// primitives must be int.class and the maps Map.class.
		Class<?>[] types = { int.class, int.class, String.class, String.class, Map.class, Map.class };
		List<Map<String, String>> rows = (List<Map<String, String>>) loader.executeClassMethod("com.talrarex.util.extension.P0010.GetKategoria",
				"getDataChooserResult", new Object[] { 0, 20, "", "ASC", new HashMap<>(Map.of("zaklad", "h26-Z1")), new HashMap<>() }, types);
		// Only h26-Z1's two categories come back in param1; h26-Z2's row is left out.
		assertEquals(List.of("biuro", "paliwo"), rows.stream().map(row -> row.get("param1")).sorted().toList());
		// With no plant in the criteria, the result is an empty list rather than null or an error.
		assertEquals(List.of(), loader.executeClassMethod("com.talrarex.util.extension.P0010.GetKategoria",
				"getDataChooserResult", new Object[] { 0, 20, "", "ASC", new HashMap<>(), new HashMap<>() }, types));
	}

	@Test
	void invoiceDataFromMovexFillTheToolsParameters() throws Exception {
		// The tool takes 22 AppParameters; all start with null values, and only the inputs are
		// filled below.
		AppParameter[] p = new AppParameter[22];
		for (int i = 0; i < p.length; i++) {
			p[i] = new AppParameter("p" + i, null);
		}
		// Inputs are company, division, library and voucher number; p20 is set too and must come
		// back unchanged.
		p[0].the_value = "100";
		p[1].the_value = "H26";
		p[2].the_value = "MVXJDTA";
		p[3].the_value = "7001";
		p[20].the_value = "u1";
		// execute is static and is found by 22 AppParameter types, so it is invoked with a null
		// target.
		Class.forName("com.talrarex.util.extension.P0010.P0010GetMovexData").getMethod("execute", types(22)).invoke(null, (Object[]) p);
		// p4 to p15 hold the trimmed supplier code and name, the tax number, and net 100.0 = 123.0
		// - 23.0 followed by the two amounts made positive. Then come currency, rate, invoice
		// number and three dates as yyyy-MM-dd: 20240105, 20240110 and 20240107, in that order.
		assertEquals(List.of("70435", "Dostawca SA", "1234563218", 100.0, 123.0, 23.0, "EUR", 4.0, "FV/1", "2024-01-05", "2024-01-10", "2024-01-07"),
				java.util.Arrays.stream(p, 4, 16).map(parameter -> parameter.the_value).toList());
		// p16 to p18 are the amounts times the rate 4.0: 100 × 4 = 400, 23 × 4 = 92 and 123 × 4 =
		// 492. Then come the fourth date 20240201, the untouched p20, and the invoice's last
		// column.
		assertEquals(List.of(400.0, 92.0, 492.0, "2024-02-01", "u1", "PRZ"),
				java.util.Arrays.stream(p, 16, 22).map(parameter -> parameter.the_value).toList());
		// a division without a plant fails the tool of twenty parameters too
		p[1].the_value = "H99";
		// The first twenty parameters, now with division H99, for which no plant row exists.
		AppParameter[] twenty = java.util.Arrays.copyOf(p, 20);
		// Method.invoke wraps the tool's exception in InvocationTargetException.
		assertThrows(java.lang.reflect.InvocationTargetException.class, () -> Class.forName("com.talrarex.util.extension.P0010.P0010GetMovexData")
				.getMethod("execute", types(20)).invoke(null, (Object[]) twenty));
	}

	@Test
	void theServletGivesTheOrdersLinesFormattedAndNoneForAnUnknownOrder() throws Exception {
		// Z-1's value is 1234.50 + 100 = 1334.50, the unit price 12.345 is rounded to 12.35, and
		// the date 20240105 becomes 2024-01-05. Each order() call runs the servlet again.
		assertTrue(order("Z-1").contains("\"wartoscZamowienia\":\"1334.50\",") && order("Z-1").contains("\"nazwaPrzedmiotu\":\"Toner\"") && order("Z-1").contains("\"dataZamowienia\":\"2024-01-05\"")
				&& order("Z-1").contains("\"nazwaDostawcy\":\"Dostawca SA\"") && order("Z-1").contains("\"cenaJednostkowa\":\"12.35\""), order("Z-1"));
		// For an unknown order, the JSON has no supplier code key.
		assertTrue(!order("Z-9").contains("kodDostawcy"), order("Z-9"));
		// an order without delivery terms still gives its line, with the terms empty
		assertTrue(order("Z-2").contains("\"warunkiDostawy\":\"\"") && order("Z-2").contains("\"nazwaPrzedmiotu\":\"Klej\""), order("Z-2"));
	}

	/**
	 * A new servlet instance gets the order number and plant as GET parameters through service(),
	 * which dispatches by method. Every answer must be JSON in UTF-8.
	 */
	private static String order(String number) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/P0010GetZamowienieFromMovex");
		request.addParameter("numerZamowieniaMovex", number);
		request.addParameter("zaklad", "h26-Z1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		((HttpServlet) Class.forName("com.talrarex.servlet.extension.P0010GetZamowienieFromMovex").getConstructor().newInstance()).service(request, response);
		assertEquals("application/json;charset=UTF-8", response.getContentType());
		return response.getContentAsString();
	}

	@Test
	void thePasswordOfAPlantIsStoredEncryptedOnFirstUseAndReadBackPlain() {
		// Resets the password to plain text so the first-use path runs whatever ran before.
		jdbc.update("update pm_cust_swd_zaklad set dbpassword = 'sekret' where zaklad = 'h26-Z1'");
		// The first read returns the plain password and, as the next query shows, stores it back
		// in an enc_ form that no longer contains it.
		assertEquals("sekret", new DBInterface().getMovexConnectionData("h26-Z1").get("dbpassword"));
		String stored = jdbc.queryForObject("select dbpassword from pm_cust_swd_zaklad where zaklad = 'h26-Z1'", String.class);
		assertTrue(stored.startsWith("enc_") && !stored.contains("sekret"), stored);
		// The second read decodes the stored form back to the same plain text.
		assertEquals("sekret", new DBInterface().getMovexConnectionData("h26-Z1").get("dbpassword"));
	}

	@Test
	void aPlantWithoutADatabaseNameGetsNoConnection() {
		// A plant map with a company but no database name makes getDatabaseConnection throw.
		assertThrows(Exception.class, () -> DBInterface.getDatabaseConnection(new HashMap<>(Map.of("company", "100"))));
	}

	@Test
	void theLabelOfAVoucherIsAPdfOfItsLedgerLinesAttachedToTheProcessAndNoneWithoutItsClass() throws Exception {
		// The tool process's activity runs P0010GenerateMetryczka with the engine values
		// transaction, processId and activityId and the listed fields; DocIds is a field only,
		// written by the tool.
		upload(RUN + "_pkg", toolProcess(RUN, fields("company", "division", "library", "numer", "szablon", "klasa", "DocIds"),
				P0010GenerateMetryczka.class.getName(), "transaction", "processId", "activityId", "company", "division", "library", "numer", "szablon",
				"klasa"));
		Path template = Files.createTempFile(RUN, ".xml");
		// @numer@ takes the voucher number, and the repeat row is emitted once per ledger line
		// with each @movex.COLUMN@ read from that line.
		Files.write(template, ("<metryczka><paragraph>Metryczka dowodu @numer@</paragraph><table header='true'>"
				+ "<row><cell>Konto</cell><cell>Kwota</cell><cell>Strona</cell></row>"
				+ "<row repeat='true'><cell>@movex.EGAIT1@</cell><cell>@movex.EGACAM@</cell><cell>@movex.EGDBCR@</cell></row></table></metryczka>")
				.getBytes(StandardCharsets.UTF_8));
		// The template is stored under the name RUN for process RUN, and the document class as
		// "dc-" + RUN, in one transaction. The process names them through "szablon" and "klasa".
		new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			try {
				DocumentTemplateTable row = new DocumentTemplateTable();
				row.setTemplateName(RUN);
				row.setTemplatePath(template.toString());
				row.setProcessId(RUN);
				ServiceFactory.getDocumentTemplateService().addDocumentTemplate(row);
				Directory directory = ArchiveTestContext.directory(context, RUN);
				DocumentClass documentClass = new DocumentClass();
				documentClass.setName("dc-" + RUN);
				documentClass.setDirectory(directory);
				ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		String processId = startProcess(RUN, Map.of("company", "100", "division", "H26", "library", "MVXJDTA", "numer", "7001", "szablon", RUN,
				"klasa", "dc-" + RUN, "DocIds", ""));
		// DocIds holds the stored PDF's file id as a string.
		Long fileId = Long.valueOf((String) ServiceFactory.getProcessService().getProcessContext(processId).get("DocIds"));
		try (InputStream pdf = context.getBean(FileService.class).getFileInputStream(fileId)) {
			// The expected text traces voucher 7001's two ledger lines with their accounts,
			// amounts and sides.
			assertEquals("Metryczka dowodu 7001\nKonto Kwota Strona\n244032 -120.50 C\n264010 120.50 D",
					new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).trim());
		}
		// a document class that does not exist: no label, and the process goes on
		assertEquals("", ServiceFactory.getProcessService().getProcessContext(startProcess(RUN, Map.of("company", "100", "division", "H26", "library",
				"MVXJDTA", "numer", "7001", "szablon", RUN, "klasa", "none-" + RUN, "DocIds", ""))).get("DocIds"));
	}

	@Test
	void anInvoicesMappedIndexIsNotJoinedByItsDefaultWhenABlankIndexComesFirst() throws Exception {
		// Reuses the "Faktury" class if it exists, or creates it, and adds only the indexes it
		// lacks, so reruns do not fail. The class id is returned.
		long classId = new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> {
			DocumentClass invoices = ServiceFactory.getDocumentClassService().getDocumentClass("Faktury");
			try {
				if (invoices == null) {
					invoices = new DocumentClass();
					invoices.setName("Faktury");
					invoices.setDirectory(ArchiveTestContext.directory(context, RUN));
					ServiceFactory.getDocumentClassService().createDocumentClass(invoices);
				}
				List<String> names = jdbc.queryForList("select name from pm_docclass_index where docclassid = ?", String.class, invoices.getId());
				for (String index : List.of("Numer zamówienia", "Dział")) {
					if (!names.contains(index)) {
						ServiceFactory.getDocumentClassService().addIndexToDocumentClass(invoices.getId(),
								DocumentClassIndex.builder().name(index).type(IndexType.STRING).build());
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return invoices.getId();
		});
		// Index ids are read by name; the mapper's index strings have the form "indexId;value".
		String order = jdbc.queryForObject("select id from pm_docclass_index where docclassid = ? and name = 'Numer zamówienia'", String.class, classId);
		String department = jdbc.queryForObject("select id from pm_docclass_index where docclassid = ? and name = 'Dział'", String.class, classId);
		jdbc.update("delete from pm_cust_efaktura_conditions where condition_name = 'Numer zamówienia'");
		// One condition on the order-number index has value ZK/ and gives department "Zakupy";
		// another has value NULL and gives "Brak". Earlier rows for that index are deleted first.
		jdbc.update("insert into pm_cust_efaktura_conditions (condition_name, condition_value, index_name, index_value) values"
				+ " ('Numer zamówienia', 'ZK/', 'Dział', 'Zakupy'), ('Numer zamówienia', 'NULL', 'Dział', 'Brak')");
		// GreenMail listens on a free port; the mapper takes a real mail message, so one text mail
		// is delivered and read from INBOX over POP3.
		GreenMail pop3 = new GreenMail(ServerSetupTest.POP3.dynamicPort());
		pop3.start();
		try {
			pop3.setUser("h64@localhost", "h64", "h64").deliver(GreenMailUtil.createTextEmail("h64@localhost", "a@localhost", "FV", "", pop3.getPop3().getServerSetup()));
			Store store = pop3.getPop3().createStore();
			store.connect("h64", "h64");
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			// LinkedHashSet keeps the blank entry first, ahead of the order index with value
			// ZK/12.
			Set<String> indexes = new P0010EFakturaMappings().setMoreIndexesForFile(inbox.getMessage(1), new LinkedHashSet<>(List.of("", order + ";ZK/12")),
					new java.io.File("fv.pdf"));
			// Only the ZK/ condition's department appears; the NULL default is not joined as well.
			assertEquals(List.of(department + ";Zakupy"), indexes.stream().filter(index -> index.startsWith(department + ";")).toList());
		} finally {
			// Stopping in finally frees the server's port even when an assertion fails.
			pop3.stop();
		}
	}

	@Test
	void theStoredProcedureNeedsSqlServersOwnStatementAndElsewhereItsStepFails() throws Exception {
		String process = RUN + "_proc";
		// The stored-procedure tool takes the procedure name and document id, and writes three OUT
		// fields.
		upload(process + "_pkg", toolProcess(process, fields("procedura", "id_dok", "status", "opis1", "opis2"), P0010ExecuteStoredProcedure.class.getName(),
				"procedura", "id_dok", "status OUT", "opis1 OUT", "opis2 OUT"));
		// Starting the process throws, because the tool's step fails on this database.
		assertThrows(Exception.class, () -> startProcess(process,
				Map.of("procedura", "dbo.h26_status", "id_dok", "7001", "status", "-", "opis1", "-", "opis2", "-")));
	}

	/**
	 * Builds the parameter-type array getMethod needs to find the execute overload with count
	 * AppParameter arguments.
	 */
	private static Class<?>[] types(int count) {
		Class<?>[] types = new Class<?>[count];
		java.util.Arrays.fill(types, AppParameter.class);
		return types;
	}
}
