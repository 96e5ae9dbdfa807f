package com.valdador.pwfl.database;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.context.internal.ThreadLocalSessionContext;
import org.hibernate.context.spi.CurrentSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Hands getCurrentSession() the session that Spring's transaction manager bound to the thread.
 * Spring's own SpringSessionContext calls the javax JTA API, which hibernate-core-jakarta lacks.
 * Outside a Spring transaction it is Hibernate's thread-bound session, which the legacy code opens
 * a transaction on itself (getCurrentSession().beginTransaction(), as the servlet API does).
 */
public class SpringBoundSessionContext implements CurrentSessionContext {

    private final SessionFactoryImplementor sessionFactory;
    private final ThreadLocalSessionContext threadContext;

    public SpringBoundSessionContext(SessionFactoryImplementor sessionFactory) {
        this.sessionFactory = sessionFactory;
        this.threadContext = new ThreadLocalSessionContext(sessionFactory);
    }

    @Override
    public Session currentSession() throws HibernateException {
        Object value = TransactionSynchronizationManager.getResource(sessionFactory);
        if (value instanceof SessionHolder holder) {
            return holder.getSession();
        }
        return threadContext.currentSession();
    }
}
