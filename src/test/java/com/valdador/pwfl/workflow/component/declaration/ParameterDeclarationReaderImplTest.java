/*
 * Round-trips a JSON map of parameter declarations through ParameterDeclarationReaderImpl.
 * deserialize turns each entry into a ParameterDeclaration whose value is a ParameterValue, or a
 * list of them when the JSON holds an array. serializeAsBytes writes a declaration back out. A
 * type name the reader doesn't know raises InvalidComponentException.
 */
package com.valdador.pwfl.workflow.component.declaration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.core.type.Types;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/**
 * A component's parameters as a process declares them in JSON: typed values, arrays and function
 * calls, read and written back.
 */
class ParameterDeclarationReaderImplTest {

	private final ParameterDeclarationReaderImpl reader = new ParameterDeclarationReaderImpl();

	@Test
	void declaredParametersAreReadTypedAndWrittenBack() {
		// Covers four kinds of parameter: a typed integer, an array of dates, a variable reference
		// and a function call whose one parameter type is an integer array.
		String json = "{\"limit\":{\"type\":\"integer\",\"value\":5},"
				+ "\"days\":[{\"type\":\"date\",\"value\":\"2026-12-17\"},{\"type\":\"date\",\"value\":\"2026-12-18\"}],"
				+ "\"owner\":{\"type\":\"variable\",\"value\":\"initiator\"},"
				+ "\"total\":{\"type\":\"function\",\"value\":{\"name\":\"sum\",\"parameterTypes\":[{\"type\":\"integer\",\"array\":true}]}}}";
		Map<String, ParameterDeclaration> parameters = reader.deserialize(json.getBytes(StandardCharsets.UTF_8));

		ParameterValue limit = (ParameterValue) parameters.get("limit").getValue();
		assertEquals(Types.INTEGER, limit.getType());
		// An integer is read as a Long, so the expected value is 5L; an Integer 5 would not be
		// equal to it.
		assertEquals(5L, limit.getValue());
		assertTrue(parameters.get("days").isArray());
		@SuppressWarnings("unchecked")
		List<ParameterValue> days = (List<ParameterValue>) parameters.get("days").getValue();
		// Date strings are read as Joda LocalDate values, and index 1 is the second entry,
		// 2026-12-18.
		assertEquals(new LocalDate(2026, 12, 18), days.get(1).getValue());
		// A variable reference keeps the variable's name as its plain string value.
		assertEquals("initiator", ((ParameterValue) parameters.get("owner").getValue()).getValue());
		FunctionDeclaration total = (FunctionDeclaration) ((ParameterValue) parameters.get("total").getValue()).getValue();
		// The parameter type {"type":"integer","array":true} is read as Types.INTEGER_ARRAY.
		assertEquals(List.of(Types.INTEGER_ARRAY), total.getParameterTypes());

		// A single-entry map makes the written JSON independent of map order.
		String written = new String(reader.serializeAsBytes(Map.of("limit", parameters.get("limit"))), StandardCharsets.UTF_8);
		// The written form adds "wholeColumn":false, which the input never had.
		assertEquals("{\"limit\":{\"type\":\"integer\",\"value\":5,\"wholeColumn\":false}}", written);
	}

	@Test
	void anUnknownTypeIsAnInvalidDeclaration() {
		// "colour" is not a type the reader knows.
		assertThrows(InvalidComponentException.class,
				() -> reader.deserialize("{\"x\":{\"type\":\"colour\",\"value\":\"red\"}}".getBytes(StandardCharsets.UTF_8)));
	}
}
