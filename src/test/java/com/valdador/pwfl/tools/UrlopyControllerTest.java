/*
 * Calls the leave-day endpoint through a standalone MockMvc with a start date that is not a date,
 * and expects the JSON status "error".
 */
package com.valdador.pwfl.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The leave day count as the dispatcher serves it: a date that does not parse answers "error".
 */
class UrlopyControllerTest {

	@Test
	void unparsableDateAnswersError() throws Exception {
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new UrlopyController()).build();
		// The end date is a valid ISO date, so the error can come only from the start date.
		String body = mvc.perform(get("/urlopy/getHolidayDayNo").param("sTaskUserName", "nobody")
				.param("sDataRozpoczeciaUrlopu", "jutro").param("sDataZakonczeniaUrlopu", "2026-11-13")
				.param("sLiczoneWDniachRoboczych", "TAK").accept("application/json"))
				.andReturn().getResponse().getContentAsString();
		assertEquals("error", new ObjectMapper().readTree(body).get("status").asText());
	}
}
