/*
 * Runs SimpleQuery native statements against the database that database-context.xml configures:
 * first outside any transaction, then inside a TransactionWrapper transaction that fails. Both
 * test tables are dropped before and after all tests, so each run starts without them. The second
 * test checks that an insert made in the failing transaction's session is gone once the
 * transaction ends.
 */
package com.talrarex.database.hibernate.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Native queries outside and inside the thread's transaction, on the local PostgreSQL, with the
 * session factory and transaction manager of the root context's settings.
 */
class SimpleQueryTest {

	private static GenericXmlApplicationContext context;

	@BeforeAll
	static void start() {
		context = new GenericXmlApplicationContext("classpath:database-context.xml");
		new SimpleQuery("DROP TABLE IF EXISTS pm_simplequery_test").executeUpdate();
		new SimpleQuery("DROP TABLE IF EXISTS pm_simplequery_rollback").executeUpdate();
	}

	@AfterAll
	static void stop() {
		new SimpleQuery("DROP TABLE IF EXISTS pm_simplequery_test").executeUpdate();
		new SimpleQuery("DROP TABLE IF EXISTS pm_simplequery_rollback").executeUpdate();
		context.close();
	}

	@Test
	void createsReadsAndFindsATableThroughTheNativeSqlOfTheDatabase() {
		// uniqueResult gives null while this query finds nothing, and a value once the table
		// exists.
		String exists = NativeDatabase.getImplementation().getTableExistsQuery("PM_SIMPLEQUERY_TEST");
		assertNull(new SimpleQuery(exists).uniqueResult());

		new SimpleQuery("CREATE TABLE pm_simplequery_test (id INT, name VARCHAR(20))").executeUpdate();
		// executeUpdate returns the number of affected rows, 2 for the two-row insert.
		assertEquals(2, new SimpleQuery("INSERT INTO pm_simplequery_test VALUES (1, 'a'), (2, 'b')").executeUpdate());

		assertNotNull(new SimpleQuery(exists).uniqueResult());
		// The column query is expected to find the column even though its name is given in upper
		// case.
		assertNotNull(new SimpleQuery(NativeDatabase.getImplementation().getColumnExistsQuery("pm_simplequery_test", "NAME")).uniqueResult());
		// list(1, 5) starts after the first row in id order, so the first row returned is 'b'.
		List<Map<String, Object>> rows = new SimpleQuery("SELECT name FROM pm_simplequery_test ORDER BY id").list(1, 5);
		assertEquals("b", rows.get(0).get("name"));
	}

	@Test
	void aFailedStatementRollsBackTheWholeTransaction() {
		new SimpleQuery("CREATE TABLE IF NOT EXISTS pm_simplequery_rollback (id INT, name VARCHAR(20))").executeUpdate();
		// count(*) may come back as any Number type, so it is read through Number.
		long before = ((Number) new SimpleQuery("SELECT count(*) FROM pm_simplequery_rollback").uniqueResult()).longValue();

		// Both statements run in the same session. The select of a missing column fails, the
		// failure leaves the wrapper as a RuntimeException, and the insert is rolled back with it.
		assertThrows(RuntimeException.class, () -> TransactionWrapper.get().doInHibernateTransaction(session -> {
			new SimpleQuery("INSERT INTO pm_simplequery_rollback VALUES (9, 'x')").executeUpdate(session);
			return new SimpleQuery("SELECT no_such_column FROM pm_simplequery_rollback").uniqueResult(session);
		}));

		// The count is unchanged, so the row with id 9 did not remain.
		assertEquals(before, ((Number) new SimpleQuery("SELECT count(*) FROM pm_simplequery_rollback").uniqueResult()).longValue());
		// SpringContext still returns an instance after the failed transaction.
		assertNotNull(SpringContext.getInstance());
	}
}
