/*
 * Runs the variable factory with a real type resolver over a small process definition parsed once
 * for every test, and reads back the type and value of each created variable. Values come from a
 * map of raw strings keyed by variable id, as the engine would pass them. A standalone array
 * variable is also checked for how it renders its elements for indexing. Two tests cover setting a
 * value: on an IN parameter, and on a variable whose raw value did not parse.
 */
package com.valdador.pwfl.workflow.variable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.core.type.Types;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.Package;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Variables built from a process definition and the engine's values: their types follow the XPDL
 * basic types, subtypes and variable sets.
 */
class VariableFactoryImplTest {

	/**
	 * Every variable the tests read is defined here: one IN formal parameter, five data fields,
	 * and one activity whose variable set names rows. Per the assertions, the SUBTYPE on amount
	 * makes it FLOAT, the SUBTYPE on pieces makes it INTEGER, and the activity's variable set
	 * turns rows into INTEGER_ARRAY.
	 */
	private static final String XPDL = "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='pkg' Name='pkg'><WorkflowProcesses>"
			+ "<WorkflowProcess Id='proc' Name='proc'>"
			+ "<FormalParameters><FormalParameter Id='given' Mode='IN'><DataType><BasicType Type='STRING'/></DataType></FormalParameter></FormalParameters>"
			+ "<DataFields>"
			+ "<DataField Id='count' Name='Count'><DataType><BasicType Type='INTEGER'/></DataType></DataField>"
			+ "<DataField Id='amount' Name='Amount'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
			+ "<ExtendedAttribute Name='SUBTYPE' Value='amount'/><ExtendedAttribute Name='FORMAT' Value='#,##0.00'/></ExtendedAttributes></DataField>"
			+ "<DataField Id='pieces' Name='Pieces'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
			+ "<ExtendedAttribute Name='SUBTYPE' Value='INTEGER'/><ExtendedAttribute Name='FORMAT' Value='#,##0'/></ExtendedAttributes></DataField>"
			+ "<DataField Id='due' Name='Due'><DataType><BasicType Type='DATETIME'/></DataType></DataField>"
			+ "<DataField Id='rows' Name='Rows'><DataType><BasicType Type='INTEGER'/></DataType></DataField>"
			+ "</DataFields>"
			+ "<Activities><Activity Id='act' Name='act'><ExtendedAttributes><ExtendedAttribute Name='VARIABLE_SET' Value='rows'/></ExtendedAttributes></Activity></Activities>"
			+ "</WorkflowProcess></WorkflowProcesses></Package>";

	/**
	 * Shared by all tests and built once in start, so no test may change the parsed package.
	 */
	private static VariableFactoryImpl factory;
	private static Package pack;

	@BeforeAll
	static void start() throws Exception {
		factory = new VariableFactoryImpl();
		// The factory is made with new and not through a container, so its resolver is placed into
		// the field by reflection; the name must match the field the factory declares.
		ReflectionTestUtils.setField(factory, "variableTypeResolver", new VariableTypeResolverImpl());
		pack = XMLUtil.parse(XPDL);
		// Runs once, after the parse and before any test asks the factory to look up the process
		// or activity.
		pack.initCaches();
	}

	@Test
	void theEnginesValuesBecomeTypedVariables() {
		Map<String, Object> context = new HashMap<>();
		// An integer field given a decimal string is asserted below to become 12L: 12.7 is cut to
		// 12, not rounded to 13.
		context.put("count", "12.7");
		context.put("amount", "3.5");
		context.put("pieces", "4");
		// Date and time as year-month-day hour:minute, read back as LocalDateTime 2026-12-17
		// 10:30.
		context.put("due", "2026-12-17 10:30");
		// Array elements are split on semicolons, and an empty element becomes null: "1;;3" gives
		// {1, null, 3}. The basic-type view joins them back to the same string.
		context.put("rows", "1;;3");
		context.put("given", "x");
		// The IN parameter is given a value too, although the anInParameterCannotBeSet test shows
		// it cannot be set afterwards.
		Map<String, Variable> variables = factory.createVariables(pack, "proc", "act", context, false);

		assertEquals(Types.INTEGER, variables.get("count").getType());
		assertEquals(12L, (Long) variables.get("count").getValue());
		assertEquals(Types.FLOAT, variables.get("amount").getType());
		assertEquals(3.5, (Double) variables.get("amount").getValue());
		assertEquals(Types.INTEGER, variables.get("pieces").getType());
		assertEquals(new LocalDateTime(2026, 12, 17, 10, 30), variables.get("due").getValue());
		assertEquals(Types.INTEGER_ARRAY, variables.get("rows").getType());
		assertArrayEquals(new Long[] { 1L, null, 3L }, variables.get("rows").getValue());
		assertEquals("1;;3", variables.get("rows").getValueAsBasicType());
	}

	@Test
	void theElementsOfAnArrayAreIndexedAsTheirOwnType() {
		VariableImpl dues = new VariableImpl("dues", "Dues", Types.DATETIME_ARRAY, Types.DATETIME, new LocalDateTime[] { new LocalDateTime(2026, 12, 17, 10, 30, 45), null });
		// Seconds are dropped when indexing: 10:30:45 becomes "2026-12-17 10:30". The null element
		// stays null.
		assertArrayEquals(new Object[] { "2026-12-17 10:30", null }, (Object[]) dues.getValueAsPmidxType());
	}

	@Test
	void anInParameterCannotBeSet() {
		Variable given = factory.createVariables(pack, "proc", "act", new HashMap<>(), false).get("given");
		// The lambda must throw on the call itself; reading the IN parameter is not refused.
		assertThrows(UnsupportedOperationException.class, () -> given.setValue("y"));
	}

	@Test
	void aValueThatDoesNotParseLeavesTheVariableEmpty() {
		Map<String, Object> context = new HashMap<>();
		context.put("count", "twelve");
		Variable count = factory.createVariables(pack, "proc", "act", context, false).get("count");
		// "twelve" does not parse as an integer, so the variable holds null rather than failing
		// the whole createVariables call.
		assertNull(count.getValue());
		// For an INTEGER variable, setting null stores 0L, as the next line checks, unlike the
		// null left by a failed parse.
		count.setValue(null);
		assertEquals(0L, (Long) count.getValue());
	}
}
