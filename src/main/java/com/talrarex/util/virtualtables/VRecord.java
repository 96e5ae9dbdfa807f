package com.talrarex.util.virtualtables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.hibernate.Session;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Reads the records of a virtual table.
 */
public class VRecord {

	public static ArrayList<Record> getRecords(String tableName) {
		return getRecordsWhere(tableName, Collections.<String, String>emptyMap());
	}

	/**
	 * The records whose column holds the value (compared as text).
	 */
	public static ArrayList<Record> getRecordsWhere(String tableName, String columnId, String value) {
		return getRecordsWhere(tableName, Collections.singletonMap(columnId, value));
	}

	/**
	 * The records whose columns hold all the values (compared as text).
	 */
	public static ArrayList<Record> getRecordsWhere(String tableName, Map<String, String> conditions) {
		return getRecordsWhere(VTable.jdbc(), tableName, conditions);
	}

	/**
	 * As {@link #getRecordsWhere(String, Map)}, on the connection of the caller's session.
	 */
	public static ArrayList<Record> getRecordsWhere(Session session, String tableName, Map<String, String> conditions) {
		return session.doReturningWork(connection -> getRecordsWhere(
				new JdbcTemplate(new SingleConnectionDataSource(connection, true)), tableName, conditions));
	}

	private static ArrayList<Record> getRecordsWhere(JdbcTemplate jdbc, String tableName, Map<String, String> conditions) {
		StringBuilder sql = new StringBuilder("select * from ").append(quote(tableName));
		String glue = " where ";
		for (String columnId : conditions.keySet()) {
			sql.append(glue).append("cast(").append(quote(columnId)).append(" as varchar) = ?");
			glue = " and ";
		}
		ArrayList<Record> records = new ArrayList<>();
		for (Map<String, Object> row : jdbc.queryForList(sql.toString(), conditions.values().toArray())) {
			Record record = new Record();
			record.values.putAll(row);
			records.add(record);
		}
		return records;
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
