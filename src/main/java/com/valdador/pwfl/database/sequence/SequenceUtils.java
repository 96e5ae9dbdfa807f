package com.valdador.pwfl.database.sequence;

import com.valdador.pwfl.util.SpringContext;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Numbers from the database's sequences, by name; a sequence that does not exist yet (such as one
 * per year) is made at its first use and starts at 1.
 */
public class SequenceUtils {

	public static Long nextValue(String sequenceName) {
		JdbcTemplate jdbc = new JdbcTemplate(SpringContext.getBean(DataSource.class));
		String quoted = "\"" + sequenceName.replace("\"", "\"\"") + "\"";
		jdbc.execute("create sequence if not exists " + quoted);
		return jdbc.queryForObject("select nextval(?::regclass)", Long.class, quoted);
	}
}
