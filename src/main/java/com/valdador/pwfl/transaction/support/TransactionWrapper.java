package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs code in a Hibernate transaction of the root context's transaction manager: joining the
 * thread's transaction, or in a new one, or on its JDBC connection.
 */
@Component
public class TransactionWrapper {

	@FunctionalInterface
	public interface HibernateRunnable {
		void run(Session session);
	}

	/**
	 * A callable is a runnable too, so that a lambda that fits both is taken as the callable.
	 */
	@FunctionalInterface
	public interface HibernateCallable<T> extends HibernateRunnable {
		T call(Session session);

		@Override
		default void run(Session session) {
			call(session);
		}
	}

	@FunctionalInterface
	public interface JdbcRunnable {
		void run(Connection connection) throws SQLException;
	}

	@FunctionalInterface
	public interface JdbcCallable<T> extends JdbcRunnable {
		T call(Connection connection) throws SQLException;

		@Override
		default void run(Connection connection) throws SQLException {
			call(connection);
		}
	}

	@FunctionalInterface
	public interface SharkRunnable {
		void run(SharkTransaction transaction) throws Exception;
	}

	@FunctionalInterface
	public interface SharkCallable<T> extends SharkRunnable {
		T call(SharkTransaction transaction) throws Exception;

		@Override
		default void run(SharkTransaction transaction) throws Exception {
			call(transaction);
		}
	}

	private static final TransactionWrapper instance = new TransactionWrapper();

	public static TransactionWrapper get() {
		return instance;
	}

	private TransactionTemplate template(int propagation) {
		TransactionTemplate template = new TransactionTemplate(
				SpringContext.getInstance().getBean("transactionManager", PlatformTransactionManager.class));
		template.setPropagationBehavior(propagation);
		return template;
	}

	private <T> T inHibernate(int propagation, HibernateCallable<T> callable) {
		return template(propagation).execute(
				status -> callable.call(SpringContext.getBean(SessionFactory.class).getCurrentSession()));
	}

	public <T> T doInHibernateTransaction(HibernateCallable<T> callable) {
		return inHibernate(TransactionDefinition.PROPAGATION_REQUIRED, callable);
	}

	public void doInHibernateTransaction(HibernateRunnable runnable) {
		doInHibernateTransaction((HibernateCallable<Void>) session -> {
			runnable.run(session);
			return null;
		});
	}

	public <T> T doInNewHibernateTransaction(HibernateCallable<T> callable) {
		return inHibernate(TransactionDefinition.PROPAGATION_REQUIRES_NEW, callable);
	}

	public void doInNewHibernateTransaction(HibernateRunnable runnable) {
		doInNewHibernateTransaction((HibernateCallable<Void>) session -> {
			runnable.run(session);
			return null;
		});
	}

	/**
	 * Runs on the JDBC connection of the Hibernate session of the thread's transaction.
	 */
	public <T> T doInHibernateJdbcConnection(JdbcCallable<T> callable) {
		return doInHibernateTransaction((HibernateCallable<T>) session -> session.doReturningWork(callable::call));
	}

	public void doInHibernateJdbcConnection(JdbcRunnable runnable) {
		doInHibernateTransaction((HibernateRunnable) session -> session.doWork(runnable::run));
	}

	/**
	 * Runs on a connection of the data source, the one of the thread's transaction where there is one.
	 */
	public <T> T doInJdbcConnection(JdbcCallable<T> callable) {
		DataSource dataSource = SpringContext.getBean(DataSource.class);
		Connection connection = DataSourceUtils.getConnection(dataSource);
		try {
			return callable.call(connection);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			DataSourceUtils.releaseConnection(connection, dataSource);
		}
	}

	public void doInJdbcConnection(JdbcRunnable runnable) {
		doInJdbcConnection((JdbcCallable<Void>) connection -> {
			runnable.run(connection);
			return null;
		});
	}

	/**
	 * Runs in the thread's engine transaction, or in a new one; a checked exception comes out as
	 * ServiceException.
	 */
	public <T> T doInSharkTransaction(SharkCallable<T> callable) {
		return doInSharkTransaction(callable, false);
	}

	/** The same, in a read-only transaction where readOnly is true. */
	public <T> T doInSharkTransaction(SharkCallable<T> callable, boolean readOnly) {
		try {
			SharkTransactionTemplate template = new SharkTransactionTemplate();
			template.setReadOnly(readOnly);
			return template.execute((transaction, status) -> callable.call(transaction));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	public void doInSharkTransaction(SharkRunnable runnable) {
		doInSharkTransaction((SharkCallable<Void>) transaction -> {
			runnable.run(transaction);
			return null;
		});
	}
}
