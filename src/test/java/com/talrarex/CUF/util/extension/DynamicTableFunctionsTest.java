/*
 * Checks how dynamic table columns, each held as one context variable of ";"-joined cells, become
 * rows of cell maps and back again, and how rows are deleted when every given column matches its
 * condition.
 */
package com.talrarex.CUF.util.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Dynamic table columns, each one variable of ";"-joined cells, to rows and back.
 */
class DynamicTableFunctionsTest {

	@Test
	void columnsToRowsAndBack() {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("opis", "dieta;;hotel");
		context.put("kwota", "10;20");
		// The row count follows the longest column: "opis" has three cells with an empty middle
		// one and "kwota" has two, so row 2 gets an empty "kwota". "brak" is not in the context at
		// all.
		List<Map<String, String>> rows = DynamicTableFunctions.convertFromMapToListOfMaps(context, "opis", "kwota", "brak");
		assertEquals(3, rows.size());
		assertEquals("", rows.get(1).get("opis"));
		assertEquals("20", rows.get(1).get("kwota"));
		assertEquals("", rows.get(2).get("kwota"));
		assertEquals("hotel", rows.get(2).get("opis"));
		Map<String, Object> back = DynamicTableFunctions.convertFromListOfMapsToMap(rows, "opis", "kwota");
		assertEquals("dieta;;hotel", back.get("opis"));
		// Going back, the padded empty cell stays, so "kwota" ends with ";" and no longer equals
		// its input.
		assertEquals("10;20;", back.get("kwota"));
		// With only a missing variable there is nothing to split, so there are no rows.
		assertEquals(0, DynamicTableFunctions.convertFromMapToListOfMaps(context, "brak").size());
	}

	@Test
	void deletesTheRowsThatMatchEveryCondition() {
		Map<String, Object> context = new HashMap<String, Object>(Map.of("typ_linii", "PZ;FV;PZ", "kwota", "1;2;3"));
		// Only row 2 is PZ with kwota 3 and is removed. Row 0 is PZ but has kwota 1, so it stays,
		// because every condition must match.
		Map<String, Object> left = DynamicTableFunctions.deleteRecordsAllConditions(context, new String[] { "typ_linii", "kwota" },
				Map.of("typ_linii", "PZ", "kwota", "3"));
		assertEquals(Map.of("typ_linii", "PZ;FV", "kwota", "1;2"), left);
	}
}
