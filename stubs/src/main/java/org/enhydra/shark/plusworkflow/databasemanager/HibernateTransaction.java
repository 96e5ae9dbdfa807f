package org.enhydra.shark.plusworkflow.databasemanager;

import org.hibernate.Session;
import org.hibernate.Transaction;

/** Stand-in for the workflow engine: an open Hibernate session and the transaction begun on it. */
public class HibernateTransaction {

    private final Session session;
    private final Transaction transaction;

    public HibernateTransaction(Session session, Transaction transaction) {
        this.session = session;
        this.transaction = transaction;
    }

    public Session getSession() {
        return session;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
