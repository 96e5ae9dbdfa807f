package com.talrarex.database.virtualtables;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Reads the mapped objects of the virtual tables.
 */
public class Hibernator
{
    /** All stored objects of the example's class. */
    public static List<?> getObjects( Object example )
    {
        Session session = HibernateUtil.getSession();
        Transaction tx = session.beginTransaction();
        try
        {
            List<?> objects = session.createCriteria( example.getClass() ).list();
            tx.commit();
            return objects;
        }
        catch ( RuntimeException e )
        {
            tx.rollback();
            throw e;
        }
    }
}
