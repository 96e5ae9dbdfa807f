package org.enhydra.shark.repositorypersistence;

import org.enhydra.shark.api.RepositoryTransaction;
import org.hibernate.Session;

/** Stand-in for the workflow engine: a repository transaction that runs on a Hibernate session. */
public class HibernateRepositoryTransaction implements RepositoryTransaction {

    private final Session session;

    public HibernateRepositoryTransaction(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
