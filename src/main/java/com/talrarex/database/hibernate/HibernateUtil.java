/*
 * Chooses, on each getSession call, between the session that a Spring transaction has bound to the
 * factory and a session kept per thread. The bound session reaches the caller wrapped in proxies,
 * so the caller's transaction calls and close leave Spring's transaction in charge. closeSession
 * acts only on the per-thread session. The dialect methods map the factory's dialect to a
 * DatabaseVendor.
 */
package com.talrarex.database.hibernate;

import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.ClassUtils;

/**
 * Sessions of the root context's Hibernate session factory. Inside a Spring transaction the
 * session is the one bound to it, and the transactions that the callers begin and end on it join
 * that transaction (a rollback marks it rollback-only); outside, each thread opens its own, which
 * ends when its transaction commits or rolls back, or when closeSession closes it.
 */
public class HibernateUtil {

	public enum DatabaseVendor {
		PostgreSQL, MicrosoftSQLServer, MicrosoftSQLServer2005, MicrosoftSQLServer2008, Oracle, DB2
	}

	/**
	 * Used only outside a Spring transaction; the bound session is never stored here.
	 */
	private static final ThreadLocal<Session> threadSession = new ThreadLocal<>();

	public static SessionFactory getSessionFactory() {
		return SpringContext.getBean(SessionFactory.class);
	}

	public static Session getSession() {
		SessionFactory sessionFactory = getSessionFactory();
		if (TransactionSynchronizationManager.hasResource(sessionFactory)) {
			return joining(sessionFactory.getCurrentSession());
		}
		Session session = threadSession.get();
		// A session closed by autoClose when its transaction ended is replaced rather than reused.
		if (session == null || !session.isOpen()) {
			session = sessionFactory.withOptions().autoClose(true).openSession();
			threadSession.set(session);
		}
		return session;
	}

	private static Session joining(Session session) {
		// Every interface of the session is implemented, so callers can cast the proxy as they
		// would the session itself.
		return (Session) Proxy.newProxyInstance(HibernateUtil.class.getClassLoader(), ClassUtils.getAllInterfaces(session),
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "beginTransaction":
							// The transaction already running is handed back wrapped instead of a
							// new one being started.
							return joined(session.getTransaction());
						case "close":
							return null;
						default:
							return invoke(session, method, args);
					}
				});
	}

	private static Transaction joined(Transaction transaction) {
		return (Transaction) Proxy.newProxyInstance(HibernateUtil.class.getClassLoader(), new Class<?>[] { Transaction.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "begin":
						case "commit":
							// Spring's transaction commits at its own end, so begin and commit on
							// the joined one do nothing.
							return null;
						case "rollback":
							transaction.markRollbackOnly();
							return null;
						default:
							return invoke(transaction, method, args);
					}
				});
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the cause so callers see the session's own exception, not
			// InvocationTargetException.
			throw e.getCause();
		}
	}

	public static void closeSession() {
		Session session = threadSession.get();
		// Removed before close, so a failing close still leaves the thread without a stale
		// session.
		threadSession.remove();
		if (session != null && session.isOpen()) {
			session.close();
		}
	}

	public static Dialect getDialect() {
		return ((SessionFactoryImplementor) getSessionFactory()).getJdbcServices().getDialect();
	}

	public static DatabaseVendor getDatabaseVendor() {
		Dialect dialect = getDialect();
		// The checks go from specific to general: SQLServer2008Dialect extends
		// SQLServer2005Dialect, which extends SQLServerDialect.
		if (dialect instanceof PostgreSQL81Dialect) {
			return DatabaseVendor.PostgreSQL;
		} else if (dialect instanceof SQLServer2008Dialect) {
			return DatabaseVendor.MicrosoftSQLServer2008;
		} else if (dialect instanceof SQLServer2005Dialect) {
			return DatabaseVendor.MicrosoftSQLServer2005;
		} else if (dialect instanceof SQLServerDialect) {
			return DatabaseVendor.MicrosoftSQLServer;
		} else if (dialect instanceof Oracle8iDialect) {
			return DatabaseVendor.Oracle;
		} else if (dialect instanceof DB2Dialect) {
			return DatabaseVendor.DB2;
		}
		throw new IllegalStateException("Unsupported database dialect: " + dialect.getClass().getName());
	}
}
