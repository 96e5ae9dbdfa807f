/*
 * Adapts Spring's TransactionCallback so subclasses receive the Hibernate session bound to the
 * current transaction. doInTransaction looks up the SessionFactory bean, passes its
 * getCurrentSession() to doWithSession, and returns that result.
 */
package com.talrarex.database;

import com.valdador.pwfl.util.SpringContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public abstract class SessionAwareTransactionCallback<T> implements TransactionCallback<T>
{

    public abstract T doWithSession(Session session);

    @Override
    public final T doInTransaction(TransactionStatus status)
    {
        final SessionFactory sf = SpringContext.getBean(SessionFactory.class);
        return doWithSession(sf.getCurrentSession());
    }
}
