/*
 * Runs a @SharkTransactional bean method in a context that enables Spring transactions and the
 * project's engine transaction config, with the engine set to the project's transaction factory.
 * Synchronizations on the transaction write to a static list, which the test reads after each run;
 * it also checks that the factory's transaction limit and timeout settings hold.
 */
package com.valdador.pwfl.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronizationAdapter;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * A @SharkTransactional method runs in an engine transaction that the project's factory makes, as
 * the engine settings name it: committed on return, rolled back on an exception.
 */
class SharkTransactionalTest {

	/**
	 * The bean is looked up by this interface, so calls go through the transactional proxy rather
	 * than straight to JobImpl.
	 */
	interface Job {
		SharkTransaction run(boolean fail);
	}

	static class JobImpl implements Job {

		@Autowired
		private SharkTransactionManager transactionManager;

		@Override
		@SharkTransactional
		public SharkTransaction run(boolean fail) {
			ExtendedSharkTransaction transaction = transactionManager.getSharkTransaction();
			// Writes each outcome to the static list, which is read once the call has returned.
			transaction.addTransactionSynchronization(new SharkTransactionSynchronizationAdapter() {
				@Override
				public void afterCommit() {
					events.add("commit");
				}

				@Override
				public void afterRollback() {
					events.add("rollback");
				}
			});
			if (fail) {
				throw new IllegalStateException("failed");
			}
			// Handed back so the test can check its class and that it is finished.
			return transaction;
		}
	}

	@EnableTransactionManagement
	static class Context {
	}

	/**
	 * Static so the bean and the test share the same list; each run clears it first.
	 */
	static final List<String> events = new ArrayList<>();
	static AnnotationConfigApplicationContext context;

	static Properties settings() {
		Properties settings = new Properties();
		// Names the project's factory as the class the engine builds its transactions with.
		settings.setProperty("TransactionManagerClassName", DODSExtendedTransactionFactory.class.getName());
		return settings;
	}

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Context.class, SpringContext.class,
				SharkTransactionConfig.class, JobImpl.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void commitsOnReturnAndRollsBackOnException() throws Exception {
		// Configured before the first call, so the transaction the method runs in comes from that
		// factory.
		Shark.configure(settings());
		Job job = context.getBean(Job.class);
		events.clear();
		SharkTransaction transaction = job.run(false);
		assertEquals(List.of("commit"), events);
		assertSame(ExtendedSharkTransactionImpl.class, transaction.getClass());
		assertFalse(context.getBean(SharkTransactionManager.class).isSharkTransactionActive());
		// Already committed on return, so a second commit fails.
		assertThrows(TransactionException.class, transaction::commit);

		events.clear();
		// The method's own exception reaches the caller, not a transaction exception.
		assertThrows(IllegalStateException.class, () -> job.run(true));
		assertEquals(List.of("rollback"), events);
	}

	@Test
	void factoryWaitsNoLongerThanItsTimeoutForAReleasedTransaction() throws Exception {
		Properties settings = settings();
		settings.setProperty("DODSExtendedTransactionFactory.maxTransactionCount", "1");
		// Traced: the first transaction takes the only slot; with a zero timeout the second
		// request fails at once; releasing the first frees the slot for the third.
		settings.setProperty("DODSExtendedTransactionFactory.timeout", "0");
		Shark.configure(settings);
		DODSExtendedTransactionFactory factory = new DODSExtendedTransactionFactory();
		factory.configure(SharkEngineManager.getInstance());
		SharkTransaction first = factory.createTransaction();
		assertThrows(TransactionException.class, factory::createTransaction);
		first.release();
		factory.createTransaction().release();
	}
}
