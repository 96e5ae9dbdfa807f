package com.talrarex.util.extension.P0013Reklamacje;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.servlet.extension.P0013Reklamacje.CheckUniqueNoRecl;
import com.valdador.pwfl.workflow.WorkflowTestContext;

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

/**
 * The complaint process's data choosers over their virtual tables (the shipped schema), each called
 * by its class name as a form field's declaration names it, and its servlet that checks that a
 * complaint's number is unique.
 */
class ComplaintJobsTest {

	private static final String QUERY = "GetDataChooserContentServlet_parameter_query";
	private static final String PACKAGE = "com.talrarex.util.extension.P0013Reklamacje.";
	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(WorkflowTestContext.class);
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		jdbc.execute("truncate marka, akcja");
		jdbc.update("insert into marka values ('Zastava'), ('Łada'), ('Lancia'), ('Fiat'), ('Volvo')");
		jdbc.execute("create table if not exists pm_idx_proces_reklamacji (processid varchar(255), identyfikator varchar(255),"
				+ " numer_reklamacji varchar(255), marka varchar(255))");
		jdbc.update("delete from pm_idx_proces_reklamacji where processid like 'h27%'");
		jdbc.update("insert into pm_idx_proces_reklamacji values ('h27-1', 'REK/1', 'R-100', 'Lancia')");
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void brandsMatchTheTypedTextInAnyCaseSortedInPolishAndPaged() {
		assertEquals(List.of("Lancia", "Łada"), brands("A", 1, 2));
		assertEquals(4, size("DCMarka"));
		assertEquals(List.of("Fiat", "Lancia", "Łada", "Volvo", "Zastava"), brands("", 0, 10));
		assertEquals(5, size("DCMarka"));
	}

	@Test
	void noMatchOrAnEmptyTableGivesNoRows() {
		assertEquals(List.of(), brands("skoda", 0, 10));
		assertEquals(0, size("DCMarka"));
		assertEquals(List.of(), call("DCAkcja", "", 0, 10));
	}

	@Test
	void aComplaintNumberThatAnotherProcessOfTheBrandHoldsIsReported() throws Exception {
		assertEquals("\"REK/1\"", checkUnique("h27-2", "R-100", "Lancia"));
		assertEquals("\"OK\"", checkUnique("h27-1", "R-100", "Lancia"));
		assertEquals("\"OK\"", checkUnique("h27-2", "R-100", "Fiat"));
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
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(PACKAGE + chooser, "getDataChooserResult",
				new Object[] { start, limit, "", "ASC", new HashMap<>(Map.of(QUERY, typed)), new HashMap<>() },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	private static int size(String chooser) {
		return (Integer) new PlusClassLoader().executeClassMethod(PACKAGE + chooser, "getDataChooserResultSize",
				new Object[] { new HashMap<>(), new HashMap<>() }, new Class<?>[] { Map.class, Map.class });
	}
}
