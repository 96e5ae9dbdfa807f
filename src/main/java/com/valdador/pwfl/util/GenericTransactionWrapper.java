/*
 * Runs caller code inside its own freshly opened Hibernate session and transaction, commits, then
 * closes the session. Each failure stage, whether opening, beginning, the action, commit or close,
 * is rethrown as a TransactionException after whatever cleanup that stage allows. The runnable
 * form is adapted into the callable form, so both share one lifecycle.
 */
package com.valdador.pwfl.util;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TransactionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericTransactionWrapper {

    private static final Logger log = LoggerFactory.getLogger(GenericTransactionWrapper.class);

    private final SessionFactory sessionFactory;

    public GenericTransactionWrapper(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Adapts the void action into a callable that returns null.
     */
    public void doInNewHibernateTransaction(final HibernateRunnable runnable) {
        doInNewHibernateTransaction(session -> {
            runnable.run(session);
            return null;
        });
    }

    /**
     * Executes the given callable in a newly opened hibernate session and transaction.
     * The transaction is committed and the session closed after the callable finishes.
     *
     * @param callable action to execute in transaction
     * @return callable result
     */
    public <T> T doInNewHibernateTransaction(final HibernateCallable<T> callable) {
        final Transaction transaction;
        final Session session;

        try {
            // If opening fails, nothing exists yet to clean up.
            session = sessionFactory.openSession();
        } catch (Exception e) {
            throw new TransactionException("Could not open hibernate session", e);
        }
        try {
            transaction = session.beginTransaction();
        } catch (Exception e) {
            // The session is closed before rethrowing; if closing also fails, that error is thrown
            // instead with this one suppressed.
            tryCloseSessionWithSuppression(e, session);
            throw new TransactionException("Could not begin hibernate transaction", e);
        }

        T result = null ;
        try {
            result = callable.call(session);
        } catch (Exception e) {
            // The rollback comes before the close, and rollback errors are only logged so the
            // action's exception still reaches the caller.
            tryRollbackTransactionSafely(transaction);
            tryCloseSessionWithSuppression(e, session);
            throw new TransactionException(
                    "Could not execute hibernate transaction action", e
            );
        }

        try {
            // On a commit failure only the session is closed, and the computed result is dropped.
            transaction.commit();
        } catch (Exception e) {
            tryCloseSessionWithSuppression(e, session);
            throw new TransactionException("Failed to commit hibernate transaction", e);
        }

        try {
            // The isOpen check skips the close when the action already closed the session itself.
            if (session.isOpen()) {
                session.close();
            }
        } catch (Exception e) {
            throw new TransactionException("Could not close session", e);
        }

        return result;
    }


    /**
     * Tolerates a null or inactive transaction and never throws; failures are logged.
     */
    private void tryRollbackTransactionSafely(final Transaction transaction) {
        try {
            if ((transaction != null) && transaction.isActive()) {
                transaction.rollback();
            }
        } catch (Exception rollbackException) {
            log.error("Could not rollback transaction", rollbackException);
        }
    }

    private void tryCloseSessionWithSuppression(
            final Exception sourceException,
            final Session session
    ) throws TransactionException {
        try {
            if ((session != null) && session.isOpen()) {
                session.close();
            }
        } catch (Exception sessionClosingException) {
            final TransactionException suppressingException = new TransactionException(
                    "Could not close sessions", sessionClosingException
            );
            // The close failure becomes the thrown exception and the original failure is attached
            // as suppressed, so neither is lost.
            suppressingException.addSuppressed(sourceException);
            throw suppressingException;
        }
    }

    /**
     * These are functional interfaces, so callers can pass lambdas that receive the open session.
     */
    @FunctionalInterface
    public interface HibernateRunnable {
        void run(Session session);
    }

    @FunctionalInterface
    public interface HibernateCallable<T> {
        T call(Session session);
    }
}
