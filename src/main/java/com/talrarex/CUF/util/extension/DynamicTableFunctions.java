package com.talrarex.CUF.util.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dynamic table of a process keeps each column as one variable whose value holds the cells of
 * the rows joined by ";". These functions turn such columns into rows and back.
 */
public class DynamicTableFunctions {

	public static final String SEPARATOR = ";";

	/**
	 * @param contextMap the process context, which holds the columns
	 * @param args the ids of the columns
	 * @return one map a row, from each column id to the row's cell ("" where a column is shorter)
	 */
	public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> contextMap, String... args) {
		Map<String, String[]> columns = new HashMap<String, String[]>();
		int rows = 0;
		for (String id : args) {
			Object value = contextMap.get(id);
			String[] cells = value == null || value.toString().isEmpty() ? new String[0] : value.toString().split(SEPARATOR, -1);
			columns.put(id, cells);
			rows = Math.max(rows, cells.length);
		}
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (int i = 0; i < rows; i++) {
			Map<String, String> row = new HashMap<String, String>();
			for (String id : args) {
				String[] cells = columns.get(id);
				row.put(id, i < cells.length ? cells[i] : "");
			}
			result.add(row);
		}
		return result;
	}

	/**
	 * @param listOfMap the rows
	 * @param args the ids of the columns
	 * @return each column id with the cells of the rows joined by ";"
	 */
	public static Map<String, Object> convertFromListOfMapsToMap(List<Map<String, String>> listOfMap, String... args) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (String id : args) {
			List<String> cells = new ArrayList<String>();
			for (Map<String, String> row : listOfMap) {
				String cell = row.get(id);
				cells.add(cell == null ? "" : cell);
			}
			result.put(id, String.join(SEPARATOR, cells));
		}
		return result;
	}

	/**
	 * @param contextMap the process context, which holds the columns
	 * @param args the ids of the columns
	 * @param conditions column ids with the value that a row's cell must equal
	 * @return each column id with the cells of the rows that do not match every condition, joined by ";"
	 */
	public static Map<String, Object> deleteRecordsAllConditions(Map<String, Object> contextMap, String[] args, Map<String, String> conditions) {
		List<Map<String, String>> rows = convertFromMapToListOfMaps(contextMap, args);
		rows.removeIf(row -> conditions.entrySet().stream().allMatch(condition -> condition.getValue().equals(row.get(condition.getKey()))));
		return convertFromListOfMapsToMap(rows, args);
	}
}
