/*
 * Runs a callback inside its own Hibernate session and transaction. The sessions come from a
 * session factory built for the process-locking mappings on a separate data source. The callback
 * runs between begin and commit. The session is closed on every path, a rollback happens only when
 * the callback throws, and each failure is rethrown as a TransactionException naming the step that
 * failed.
 */
package com.talrarex.enhydra.shark.distributed;

import com.valdador.pwfl.database.LockMasterDataSourceFactory;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateConfigBundle;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DistributedLockMasterTransactionWrapper {

    private static final Logger log = LoggerFactory.getLogger(DistributedLockMasterTransactionWrapper.class);

    private final SessionFactory sessionFactory;

    /**
     * Config paths are given for PostgreSQL, SQL Server, Oracle and H2, and the database manager
     * decides which one applies. Each wrapper instance builds and keeps its own session factory.
     */
    public DistributedLockMasterTransactionWrapper() throws RootException {
        this.sessionFactory = SharkEngineManager.getInstance().getHibernateDatabaseManager().buildSessionFactory(
                HibernateConfigBundle.builder()
                        .postgresConfigPath("shark/processlocking/psql/hibernate.cfg.xml")
                        .mssqlConfigPath("shark/processlocking/mssql/hibernate.cfg.xml")
                        .oracleConfigPath("shark/processlocking/oracle/hibernate.cfg.xml")
                        .h2ConfigPath("shark/processlocking/h2/hibernate.cfg.xml")
                        .build(),
                LockMasterDataSourceFactory.getDataSource());
    }

    /**
     * Adapts a void action to the callable form by returning null.
     */
    public void doInNewHibernateTransaction(HibernateRunnable runnable) throws TransactionException {
        doInNewHibernateTransaction(session -> {
            runnable.run(session);
            return null;
        });
    }

    /**
     * Steps run in order: open session, begin, call, commit, close. If commit throws, only the
     * session is closed before rethrowing. The result is returned only after the session closes,
     * so a failure on close discards it.
     */
    public <T> T doInNewHibernateTransaction(HibernateCallable<T> callable) throws TransactionException {
        final Session session;
        try {
            session = sessionFactory.openSession();
        } catch (Exception e) {
            throw new TransactionException("Could not open hibernate session", e);
        }
        final Transaction transaction;
        try {
            transaction = session.beginTransaction();
        } catch (Exception e) {
            tryCloseSessionWithSuppression(e, session);
            throw new TransactionException("Could not begin hibernate transaction", e);
        }
        final T result;
        try {
            result = callable.call(session);
        } catch (Exception e) {
            tryRollbackTransactionSafely(transaction);
            tryCloseSessionWithSuppression(e, session);
            throw new TransactionException("Could not execute hibernate transaction action", e);
        }
        try {
            transaction.commit();
        } catch (Exception e) {
            tryCloseSessionWithSuppression(e, session);
            throw new TransactionException("Failed to commit hibernate transaction", e);
        }
        try {
            if (session.isOpen()) {
                session.close();
            }
            return result;
        } catch (Exception e) {
            throw new TransactionException("Could not close session", e);
        }
    }

    /**
     * Rollback errors are only logged, so the callback's failure stays the one reported.
     */
    private void tryRollbackTransactionSafely(Transaction transaction) {
        try {
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
        } catch (Exception e) {
            log.error("Could not rollback transaction", e);
        }
    }

    /**
     * If closing succeeds, this returns normally and the caller throws its own exception. If
     * closing fails, a close error is thrown instead, with the original failure attached as
     * suppressed so it is not lost.
     */
    private void tryCloseSessionWithSuppression(Exception e, Session session) throws TransactionException {
        try {
            if (session != null && session.isOpen()) {
                session.close();
            }
        } catch (Exception sessionClosingException) {
            TransactionException suppressingException = new TransactionException("Could not close sessions", sessionClosingException);
            suppressingException.addSuppressed(e);
            throw suppressingException;
        }
    }

    @FunctionalInterface
    public interface HibernateRunnable {

        void run(Session session);

    }

    @FunctionalInterface
    public interface HibernateCallable<T> {

        T call(Session session);

    }

}
