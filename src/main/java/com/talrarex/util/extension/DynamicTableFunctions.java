package com.talrarex.util.extension;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The dynamic-table functions (com.talrarex.CUF.util.extension.DynamicTableFunctions) under the name
 * that the P0031 tools import, with the filter of rows that they call.
 */
public class DynamicTableFunctions extends com.talrarex.CUF.util.extension.DynamicTableFunctions {

	/**
	 * @param data the columns of the table, each cell joined by ";"
	 * @param colIDs the ids of the columns
	 * @param conditions for some columns, the values that a row's cell may take, joined by ";"
	 * @return the columns of the rows whose cells meet all the conditions, joined by ";" again
	 */
	public static Map<String, Object> findRecordsAllConditions(Map<String, Object> data, String[] colIDs, Map<String, String> conditions) {
		List<Map<String, String>> rows = convertFromMapToListOfMaps(data, colIDs).stream()
				.filter(row -> conditions.entrySet().stream()
						.allMatch(condition -> Arrays.asList(condition.getValue().split(SEPARATOR, -1)).contains(row.get(condition.getKey()))))
				.collect(Collectors.toList());
		return convertFromListOfMapsToMap(rows, colIDs);
	}
}
