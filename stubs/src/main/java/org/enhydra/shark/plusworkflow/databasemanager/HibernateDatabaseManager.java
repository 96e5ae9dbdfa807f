package org.enhydra.shark.plusworkflow.databasemanager;

import java.math.BigDecimal;

import com.zaxxer.hikari.HikariDataSource;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.plusworkflow.databasemanager.oid.CounterAllocatorException;
import org.enhydra.shark.plusworkflow.databasemanager.oid.ObjectIdAllocatorException;
import org.hibernate.SessionFactory;

/** Stand-in for the workflow engine: gives the engine its data source, Hibernate sessions, ids and counters. */
public interface HibernateDatabaseManager {

    void configure(CallbackUtilities cus) throws RootException;

    HikariDataSource getHikariDataSource();

    SessionFactory buildSessionFactory(HibernateConfigBundle configBundle) throws RootException;

    HibernateTransaction createHibernateTransaction(SessionFactory sessionFactory) throws TransactionException;

    BigDecimal allocateObjectId() throws ObjectIdAllocatorException;

    BigDecimal allocateNextXpdlDataCnt() throws CounterAllocatorException;

    BigDecimal allocateNextXpdlHistoryDataCnt() throws CounterAllocatorException;
}
