/*
 * Starts a document server on a free local port over a temporary directory that holds a document,
 * an item list and a one-title Jasper report model. It points the docserver.url system property at
 * that server, then builds the workflow Spring context and seeds the brand, action, complaint
 * index and configuration tables. The tests call servlets directly through mock POST requests with
 * a "param" JSON field, or call controllers through MockMvc with a "jSon" query parameter. The
 * data choosers are invoked reflectively by class name through PlusClassLoader. The context,
 * server and directory are static and shared by all tests.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.servlet.extension.InvoicesController;
import com.valdador.pwfl.servlet.extension.P0013Reklamacje.CheckUniqueNoRecl;
import com.valdador.pwfl.servlet.extension.P0013Reklamacje.GenerateJasperRecord;
import com.valdador.pwfl.servlet.extension.P0013Reklamacje.GetFromServer;
import com.valdador.pwfl.servlet.extension.P0013Reklamacje.ReklamacjeController;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import standin.docserver.DocumentServerStandIn;

/**
 * The complaint process's data choosers over their virtual tables (the shipped schema), each called
 * by its class name as a form field's declaration names it, and its servlet that checks that a
 * complaint's number is unique; the servlet that asks the document server for an item and the
 * invoice label print, against the document server's stand-in.
 */
class ComplaintJobsTest {

	/**
	 * Key under which a chooser receives the text typed by the user.
	 */
	private static final String QUERY = "GetDataChooserContentServlet_parameter_query";
	/**
	 * Ends with a dot so that a chooser's simple name can be appended to form its full class name.
	 */
	private static final String PACKAGE = "com.talrarex.util.extension.P0013Reklamacje.";
	private static AnnotationConfigApplicationContext context;
	private static DocumentServerStandIn documentServer;
	private static Path documents;

	@BeforeAll
	static void start() throws Exception {
		// Served as the document server's root; the report output and the printed-label file also
		// end up here.
		documents = Files.createTempDirectory("docserver");
		Files.createDirectory(documents.resolve("documents"));
		// Only F-7 exists, so the label test expects F-8 to be unknown.
		Files.writeString(documents.resolve("documents/F-7.txt"), "AmtNet:1.234,56\nAssignID:jkowal\n");
		// Each line is code, brand code, description and status, separated by semicolons; these
		// map to the code_ffp, code_brand, descr and status fields of the answers.
		Files.writeString(documents.resolve("items.txt"), "FF-1;BR-9;Frytki 2kg;active\nFF-2;BR-8;Frytki 5kg;blocked\n");
		int port;
		// Port 0 lets the system pick a free port, which try-with-resources releases again so that
		// the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		documentServer = new DocumentServerStandIn(port, documents.toString());
		documentServer.start();
		// Set before the context is built and before any servlet runs.
		System.setProperty("docserver.url", "http://localhost:" + port);
		Files.writeString(documents.resolve("model.jrxml"), "<jasperReport xmlns='http://jasperreports.sourceforge.net/jasperreports' name='r'"
				+ " pageWidth='595' pageHeight='842' columnWidth='555'><title><band height='20'><staticText><reportElement x='0' y='0'"
				+ " width='200' height='20'/><text><![CDATA[Reklamacja]]></text></staticText></band></title></jasperReport>");
		context = new AnnotationConfigApplicationContext(WorkflowTestContext.class);
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// Emptying akcja leaves DCAkcja with no rows, and emptying marka makes the brand counts
		// below exact.
		jdbc.execute("truncate marka, akcja");
		// The Polish Ł lets the chooser's sort order be checked.
		jdbc.update("insert into marka values ('Zastava'), ('Łada'), ('Lancia'), ('Fiat'), ('Volvo')");
		jdbc.execute("create table if not exists pm_idx_proces_reklamacji (processid varchar(255), identyfikator varchar(255),"
				+ " numer_reklamacji varchar(255), marka varchar(255))");
		// Rows from earlier runs are removed so that only the single complaint below exists.
		jdbc.update("delete from pm_idx_proces_reklamacji where processid like 'h27%'");
		jdbc.update("insert into pm_idx_proces_reklamacji values ('h27-1', 'REK/1', 'R-100', 'Lancia')");
		jdbc.update("delete from p0013_conf where name like 'modelPath%'");
		// Only Lancia gets this setting: the model's path and an output directory with a trailing
		// slash. Fiat has none, which is why its report fails.
		jdbc.update("insert into p0013_conf values ('modelPathLancia', ?, ?)", documents.resolve("model.jrxml").toString(), documents + "/");
	}

	@AfterAll
	static void stop() {
		context.close();
		documentServer.stop();
	}

	@Test
	void theComplaintsReportOfItsBrandIsWrittenAsPdfOrFailsWithoutSettings() throws Exception {
		// Success is answered as the JSON string zero, and the PDF is named after the complaint
		// number without its hyphen, followed by digits.
		assertEquals("\"0\"", jasperRecord("Lancia"));
		assertEquals(true, Files.list(documents).anyMatch(file -> file.getFileName().toString().matches("R100\\d+\\.pdf")));
		assertEquals("Nie powiodło się generowanie dokumentu", jasperRecord("Fiat"));
	}

	private static String jasperRecord(String brand) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/GenerateJasperRecord");
		request.addParameter("param", "{\"numerReklamacji\":\"R-100\",\"marka\":\"" + brand + "\"}");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GenerateJasperRecord().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void theItemOfTheGivenCodesComesFromTheDocumentServerAsJson() throws Exception {
		// Only the kodKlient code BR-8 is given, and it matches the second item line.
		assertEquals(Map.of("code_ffp", "FF-2", "code_brand", "BR-8", "descr", "Frytki 5kg", "status", "blocked"),
				new com.google.gson.Gson().fromJson(item("{\"kodKlient\":\"BR-8\"}"), Map.class));
		// FF-1 belongs to BR-9, so no line matches both codes and the error text comes back.
		assertEquals("Błąd", item("{\"kodFpp\":\"FF-1\",\"kodKlient\":\"BR-8\"}"));
		assertEquals("Błąd", item("{\"kodFpp\":\"\"}"), "without a code no item is asked for");
	}

	@Test
	void theControllerAnswersTheItemOfBothCodesOrAnErrorWithoutCodes() throws Exception {
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new ReklamacjeController()).build();
		assertEquals(Map.of("code_ffp", "FF-1", "code_brand", "BR-9", "descr", "Frytki 2kg", "status", "active"), new com.google.gson.Gson()
				.fromJson(mvc.perform(get("/custom/servlet/GetFromServer").accept("application/json").param("jSon", "{\"kodFpp\":\"FF-1\",\"kodKlient\":\"BR-9\"}"))
						.andReturn().getResponse().getContentAsString(), Map.class));
		// Without a code, the controller still answers JSON, with all four fields set to "error".
		assertEquals(Map.of("code_ffp", "error", "code_brand", "error", "descr", "error", "status", "error"), new com.google.gson.Gson()
				.fromJson(mvc.perform(get("/custom/servlet/GetFromServer").accept("application/json").param("jSon", "{\"kodFpp\":\"\"}"))
						.andReturn().getResponse().getContentAsString(), Map.class));
	}

	@Test
	void theLabelOfAKnownInvoiceIsPrintedForTheUser() throws Exception {
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new InvoicesController()).build();
		assertEquals("true", mvc.perform(get("/custom/invoices/printLabel").param("jSon", "{\"Id_dokumentu\":\"F-7\",\"username\":\"anowak\"}"))
				.andReturn().getResponse().getContentAsString());
		assertEquals("false", mvc.perform(get("/custom/invoices/printLabel").param("jSon", "{\"Id_dokumentu\":\"F-8\",\"username\":\"anowak\"}"))
				.andReturn().getResponse().getContentAsString());
		// Holds only one line: the document id and the user name, separated by a semicolon. The
		// unknown F-8 added nothing.
		assertEquals("F-7;anowak\n", Files.readString(documents.resolve("printed.txt")));
	}

	private static String item(String json) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/GetFromServer");
		request.addParameter("param", json);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GetFromServer().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void brandsMatchTheTypedTextInAnyCaseSortedInPolishAndPaged() {
		// "A" matches four brands in any case, all except Volvo. In Polish order these are Fiat,
		// Lancia, Łada, Zastava, and the page at offset 1 with 2 rows gives Lancia, Łada.
		// Code-point order would put Łada last.
		assertEquals(List.of("Lancia", "Łada"), brands("A", 1, 2));
		assertEquals(List.of("Fiat", "Lancia", "Łada", "Volvo", "Zastava"), brands("", 0, 10));
		assertEquals(4, size("DCMarka", "A"));
		assertEquals(5, size("DCMarka", ""));
		// With null, the query map lacks the key entirely, and all five brands still come back.
		assertEquals(5, call("DCMarka", null, 0, 10).size());
	}

	@Test
	void noMatchOrAnEmptyTableGivesNoRows() {
		assertEquals(List.of(), brands("skoda", 0, 10));
		assertEquals(0, size("DCMarka", "skoda"));
		// The akcja table was emptied in start().
		assertEquals(List.of(), call("DCAkcja", "", 0, 10));
	}

	@Test
	void aComplaintNumberThatAnotherProcessOfTheBrandHoldsIsReported() throws Exception {
		// Another process (h27-2) asking for Lancia's R-100 gets the identifier held by h27-1. The
		// same process, or another brand, gets OK. The servlet answers a JSON-quoted string,
		// whereas the controller answers the bare identifier.
		assertEquals("\"REK/1\"", checkUnique("h27-2", "R-100", "Lancia"));
		assertEquals("\"OK\"", checkUnique("h27-1", "R-100", "Lancia"));
		assertEquals("\"OK\"", checkUnique("h27-2", "R-100", "Fiat"));
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new ReklamacjeController()).build();
		assertEquals("REK/1", mvc.perform(get("/custom/servlet/CheckUniqueNoRecl").param("jSon",
				"{\"processId\":\"h27-2\",\"numerReklamacji\":\"R-100\",\"marka\":\"Lancia\"}")).andReturn().getResponse().getContentAsString());
	}

	private static String checkUnique(String processId, String number, String brand) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/CheckUniqueNoRecl");
		request.addParameter("param", "{\"processId\":\"" + processId + "\",\"numerReklamacji\":\"" + number + "\",\"marka\":\"" + brand + "\"}");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new CheckUniqueNoRecl().doPost(request, response);
		return response.getContentAsString();
	}

	private static List<String> brands(String typed, int start, int limit) {
		return call("DCMarka", typed, start, limit).stream().map(row -> row.get("Brand")).toList();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> call(String chooser, String typed, int start, int limit) {
		// The arguments are start, limit, an empty string, "ASC", the query map and an empty map.
		// The HashMap copy makes the query map mutable, and the int.class entries must match the
		// method's primitive parameters.
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(PACKAGE + chooser, "getDataChooserResult",
				new Object[] { start, limit, "", "ASC", typed == null ? new HashMap<>() : new HashMap<>(Map.of(QUERY, typed)), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	private static int size(String chooser, String typed) {
		return (Integer) new PlusClassLoader().executeClassMethod(PACKAGE + chooser, "getDataChooserResultSize",
				new Object[] { new HashMap<>(Map.of(QUERY, typed)), new HashMap<>() }, new Class<?>[] { Map.class, Map.class });
	}
}
