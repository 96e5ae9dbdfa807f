/*
 * Builds the database context from its XML file and creates a table with an 8000-wide column, a
 * 2000-wide column and an unbounded column. It asks ColumnLengthUtils what maximum length a value
 * may take in each column, and drops the table after the tests.
 */
package com.valdador.pwfl.database.length;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The width of a value, read from the column of the process's index table on the local PostgreSQL.
 */
class ColumnLengthUtilsTest {

	private static GenericXmlApplicationContext context;

	@BeforeAll
	static void start() {
		context = new GenericXmlApplicationContext("classpath:database-context.xml");
		new SimpleQuery("DROP TABLE IF EXISTS pm_idx_column_lengths").executeUpdate();
		new SimpleQuery("CREATE TABLE pm_idx_column_lengths (wide VARCHAR(8000), narrow VARCHAR(2000), free VARCHAR)").executeUpdate();
	}

	@AfterAll
	static void stop() {
		// The table name passed to the utility is the part after "pm_idx_", as the table created
		// above shows.
		new SimpleQuery("DROP TABLE pm_idx_column_lengths").executeUpdate();
		context.close();
	}

	@Test
	void aLongValueGetsTheWiderOfTheColumnAndTheDefault() {
		String value = "x".repeat(5000);
		// A 5000-character value gets the wider of the column and the default. 8000 beats 4000,
		// 4000 beats 2000, and the unbounded column gives the database's own default maximum. A
		// short value in the narrow column still gets 4000.
		assertEquals(8000, ColumnLengthUtils.getValueMaxLength("wide", "column_lengths", value, 4000));
		assertEquals(4000, ColumnLengthUtils.getValueMaxLength("narrow", "column_lengths", value, 4000));
		assertEquals(NativeDatabase.getImplementation().defaultMaxColumnLength(),
				ColumnLengthUtils.getValueMaxLength("free", "column_lengths", value, 4000));
		assertEquals(4000, ColumnLengthUtils.getValueMaxLength("narrow", "column_lengths", "short", 4000));
	}
}
