/*
 * Does the same session hand-off for work with no result. doInTransaction fetches the
 * SessionFactory bean, runs doWithSession on its current session and always returns null. Unlike
 * the result-returning class, this method is not final, so a subclass may override it.
 */
package com.talrarex.database;

import com.valdador.pwfl.util.SpringContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public abstract class SessionAwareTransactionCallbackWithoutResult implements TransactionCallback<Object>
{

    public abstract void doWithSession(Session session);

    @Override
    public Object doInTransaction(TransactionStatus status)
    {
        final SessionFactory sf = SpringContext.getBean(SessionFactory.class);
        doWithSession(sf.getCurrentSession());
        return null;
    }
}
