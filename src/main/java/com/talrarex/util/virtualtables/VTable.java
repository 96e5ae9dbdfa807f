package com.talrarex.util.virtualtables;

import com.valdador.pwfl.util.SpringContext;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A virtual table: a table that the installation defines for its processes, kept as a table of the
 * program's database under the virtual table's name, with a column for each of its columns.
 */
public class VTable {

	public static boolean exists(String tableName) {
		Integer count = jdbc().queryForObject(
				"select count(*) from information_schema.tables where table_schema = current_schema() and table_name = ?", Integer.class,
				tableName);
		return count != null && count > 0;
	}

	static JdbcTemplate jdbc() {
		return new JdbcTemplate(SpringContext.getBean(DataSource.class));
	}
}
