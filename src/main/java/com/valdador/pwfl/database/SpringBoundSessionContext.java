package com.valdador.pwfl.database;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.context.spi.CurrentSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Hands getCurrentSession() the session that Spring's transaction manager bound to the thread.
 * Spring's own SpringSessionContext calls the javax JTA API, which hibernate-core-jakarta lacks.
 */
public class SpringBoundSessionContext implements CurrentSessionContext {

    private final SessionFactoryImplementor sessionFactory;

    public SpringBoundSessionContext(SessionFactoryImplementor sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Session currentSession() throws HibernateException {
        Object value = TransactionSynchronizationManager.getResource(sessionFactory);
        if (value instanceof SessionHolder holder) {
            return holder.getSession();
        }
        throw new HibernateException("Could not obtain transaction-synchronized Session for current thread");
    }
}
