/*
 * Drives the contractor controller through a standalone MockMvc against the test database: it
 * checks, adds and updates contractors under a number unique to the run, then deletes every row
 * whose number ends with it. The check call answers in a JSON "response" field, which the helper
 * reads.
 */
package com.valdador.pwfl.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Contractors of the contract process as the dispatcher serves them: one that is not there, is
 * added, found with other data, and updated to the form's data.
 */
class AddingContractorTest {

	@Test
	void contractorIsAddedFoundAndUpdated() throws Exception {
		// The context stays open for the whole test to give the controller its database access,
		// while the controller itself is created outside it; closing the context ends the test.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WorkflowTestContext.class, SQLFinderImpl.class)) {
			MockMvc mvc = MockMvcBuilders.standaloneSetup(new AddingContractor()).build();
			// A random suffix keeps rows left by an earlier run from answering "exist".
			String number = "H13-" + UUID.randomUUID();
			assertEquals("not_exist", response(mvc, get("/tools/addcontactor/checkContarctor"), number, "Firma A"));
			mvc.perform(form(post("/tools/addcontactor/addContarctor"), number, "Firma A"));
			assertEquals("exist", response(mvc, get("/tools/addcontactor/checkContarctor"), number, "Firma A"));
			// The number matches a stored contractor but the name does not, so the answer differs
			// from a plain "exist".
			assertEquals("different_exist", response(mvc, get("/tools/addcontactor/checkContarctor"), number, "Firma B"));
			mvc.perform(form(post("/tools/addcontactor/updateContarctor"), number, "Firma B"));
			assertEquals("exist", response(mvc, get("/tools/addcontactor/checkContarctor"), number, "Firma B"));
			// a number with an underscore updates that contractor alone
			mvc.perform(form(post("/tools/addcontactor/addContarctor"), "H13_" + number, "Firma A"));
			mvc.perform(form(post("/tools/addcontactor/addContarctor"), "H13x" + number, "Firma A"));
			mvc.perform(form(post("/tools/addcontactor/updateContarctor"), "H13_" + number, "Firma B"));
			// Only the character after H13 tells the two numbers apart, so this row still reading
			// Firma A shows the update matched the number exactly.
			assertEquals("exist", response(mvc, get("/tools/addcontactor/checkContarctor"), "H13x" + number, "Firma A"));
			// a process that adds no contractor is not answered as a success
			assertThrows(Exception.class, () -> mvc.perform(post("/tools/addcontactor/addContarctor").param("sProcDefId", "box_inny")));
			// All three numbers used here end with the run's number, so one suffix pattern removes
			// them all.
			new JdbcTemplate(context.getBean(DataSource.class)).update("delete from pm_box_kontrahent where numer_kontrahenta like ?", "%" + number);
		}
	}

	private static String response(MockMvc mvc, MockHttpServletRequestBuilder request, String number, String name) throws Exception {
		// Sends the form with a JSON Accept header and returns the raw body for parsing.
		String body = mvc.perform(form(request, number, name).accept("application/json")).andReturn().getResponse().getContentAsString();
		return new ObjectMapper().readTree(body).get("response").asText();
	}

	/**
	 * Every contractor gets the same NIP, address and contract process, so only the number and the
	 * name vary between calls.
	 */
	private static MockHttpServletRequestBuilder form(MockHttpServletRequestBuilder request, String number, String name) {
		return request.param("sKontrahent", name).param("sNumerKontrahenta", number).param("sNipKontrahenta", "1234563218")
				.param("sAdresKontrahenta", "Kraków").param("sKrsZdgKontrahenta", "").param("sRegonPeselKontrahenta", "")
				.param("sProcDefId", "box_umowy").param("sDaneKontaktoweKontrahenta", "");
	}
}
