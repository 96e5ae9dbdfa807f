/*
 * Checks two endpoints of the invoices controller, run standalone in MockMvc. The exchange-rate
 * endpoint is checked against rows that the test writes straight into pm_cuf_currencyExchangeRate
 * through the context's DataSource. The binder-label endpoint is checked against a label built
 * from the client, the current year and month, and the document category. The controller is made
 * with new and is not taken from the context, which is kept open only around the rate checks.
 */
package com.valdador.pwfl.servlet.extension.P0066.invoices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The invoice process's exchange rate as the dispatcher serves it, from the rates stored at noon or
 * at midnight of the day asked for.
 */
class InvoicesControllerTest {

	@Test
	void givesTheRateOfTheCurrencyAndDay() throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WorkflowTestContext.class,
				SQLFinderImpl.class)) {
			JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
			// Removes rows left by earlier runs under the test's code prefix, so each run inserts
			// the same three rows and the per-day lookups stay unambiguous.
			jdbc.update("delete from pm_cuf_currencyExchangeRate where code like 'H13%'");
			// There are three rows: noon of the first day, midnight of the second, and a later
			// hour of the second day with rate 9. The asserts expect 4.3 for the second day, so
			// the later row is not the one served.
			jdbc.update("insert into pm_cuf_currencyExchangeRate values ('H13E', 4.2512, '2026-03-02 12:00:00'),"
					+ " ('H13E', 4.3, '2026-03-03 00:00:00'), ('H13E', 9, '2026-03-03 08:00:00')");
			MockMvc mvc = MockMvcBuilders.standaloneSetup(new InvoicesController()).build();
			// The rate comes back with six decimals, so the stored 4.2512 reads as "4.251200".
			assertEquals("4.251200", rate(mvc, "2026-03-02"));
			assertEquals("4.300000", rate(mvc, "2026-03-03"));
			// a day with no stored rate, such as a Sunday, gives an empty answer
			assertEquals("{}", mvc.perform(get("/custom/invoices/getKursWaluty").param("waluta", "H13E").param("data_kursu", "2026-03-01")
					.accept("application/json")).andReturn().getResponse().getContentAsString());
		}
	}

	@Test
	void givesTheBinderLabelOfTheClientWithTheYearAndMonthCountedFromOne() throws Exception {
		String label = MockMvcBuilders.standaloneSetup(new InvoicesController()).build().perform(get("/custom/invoices/setBinderLabel")
				.param("clientId", "K1").param("docCategory", "FT")).andReturn().getResponse().getContentAsString();
		// The month is getMonthValue with no zero padding, so March gives "3" and the label reads
		// like K1/<year>/3/FT.
		assertEquals("K1/" + java.time.Year.now() + "/" + java.time.LocalDate.now().getMonthValue() + "/FT", label);
	}

	/**
	 * Reads the "rate" field of the JSON answer. When the field is absent, get returns null and
	 * asText throws, which is why the empty answer is checked on its own.
	 */
	private static String rate(MockMvc mvc, String day) throws Exception {
		String body = mvc.perform(get("/custom/invoices/getKursWaluty").param("waluta", "H13E").param("data_kursu", day)
				.accept("application/json")).andReturn().getResponse().getContentAsString();
		return new ObjectMapper().readTree(body).get("rate").asText();
	}
}
