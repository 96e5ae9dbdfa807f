/*
 * Static data-access helpers for VariableDistinguishTable rows, using two transaction styles. Add,
 * change, lookup by variable and get by id each open a session from HibernateUtil, begin and
 * commit a transaction, roll back and rethrow on HibernateException, and call
 * HibernateUtil.closeSession in finally. Delete and the view-based methods instead pass a lambda
 * to TransactionWrapper, which supplies the session. Lookups by view or by variable use
 * query-by-example with a probe object whose other fields are null.
 */
package com.talrarex.database.variableDistinguish;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.springframework.context.i18n.LocaleContextHolder;

public class VariableDistinguishDB 
{
	public static Logger log = Logger.getLogger(VariableDistinguishDB.class);

	public static long addVariableDistinguish(VariableDistinguishTable variableDistinguish) throws HibernateException
	{
		log.debug("************************* addVariableDistinguish ********************");
		// The I18N instance is built from the locale held by LocaleContextHolder and is not kept.
		new I18N(LocaleContextHolder.getLocale());
		// The id is assigned only after a successful commit; on failure the exception is rethrown,
		// so -1 is not returned from that path.
		long lId = -1;
		Session session = null;
		Transaction transaction = null;
		try 
		{
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			session.save(variableDistinguish);
			transaction.commit();
			// save assigns the identifier to the entity, so the id is read from the object after
			// commit.
			lId = variableDistinguish.getId();
		} 
		catch (HibernateException he) 
		{
			try 
			{
				// The null check covers failures in getSession or beginTransaction. A rollback
				// error is logged and the first exception is still rethrown.
				if (transaction != null && session.isOpen())
					transaction.rollback();
			} 
			catch (HibernateException he1) 
			{
				log.error(he.getMessage(), he1);
			}
			throw he;
		} 
		finally 
		{
			try 
			{
				// closeSession runs first, and the isOpen check keeps a session that is already
				// closed from being closed again.
				HibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			} 
			catch (HibernateException he) 
			{
				log.error(he.getMessage(), he);
			}
		}
		return lId;
	}
	
	public static void changeVariableDistinguish(VariableDistinguishTable variableDistinguish) throws HibernateException
	{
		log.debug("************************* changeVariableDistinguish ********************");
		new I18N(LocaleContextHolder.getLocale());
		Session session = null;
		Transaction transaction = null;
		try 
		{
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// merge copies this object's state onto the persistent row with the same id; the
			// object that was passed in is not made persistent itself.
			session.merge(variableDistinguish);
			transaction.commit();
		} 
		catch (HibernateException he) 
		{
			try 
			{
				if (transaction != null && session.isOpen())
					transaction.rollback();
			} 
			catch (HibernateException he1) 
			{
				log.error(he.getMessage(), he1);
			}
			throw he;
		} 
		finally 
		{
			try 
			{
				HibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			} 
			catch (HibernateException he) 
			{
				log.error(he.getMessage(), he);
			}
		}
	}
	
    public static void deleteVariableDistinguish(final VariableDistinguishTable variableDistinguish) throws HibernateException {
        log.debug("************************* deleteVariableDistinguish ********************");
        // TransactionWrapper provides the session and transaction boundaries, and the entity must
        // carry its id for delete to find the row.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.delete(variableDistinguish));
	}
	
	public static List<VariableDistinguishTable> getAllVariablesDistinguish(final String sViewId) throws HibernateException {
        return (List<VariableDistinguishTable>) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
            // Only the first constructor argument, the view id, is set, and Example skips null
            // properties by default, so rows match on that value.
            VariableDistinguishTable variableDistinguish = new VariableDistinguishTable(sViewId, null, null, null, null, null, null, null, null);
            Example example = Example.create(variableDistinguish);
            Criteria criteria = session.createCriteria(VariableDistinguishTable.class);
            criteria = criteria.add(example);
            return criteria.list();
        });
    }

    public static void deleteAllVariableDistinguish(final String viewId) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // The session parameter is not used here. The lookup and each delete make their own
            // TransactionWrapper calls nested inside this one, and an empty list deletes nothing.
            List<VariableDistinguishTable> distinctions = VariableDistinguishDB.getAllVariablesDistinguish(viewId);
            for (VariableDistinguishTable distinction : distinctions) {
                deleteVariableDistinguish(distinction);
            }
        });
    }

	public static List<VariableDistinguishTable> getAllVariablesDistinguishByVariableId(String sVariableId) throws HibernateException
	{
		log.debug("************************* getAllVariablesDistinguishByVariableId ********************");
		Session session = null;
		Transaction transaction = null;
		Criteria criteria = null;
		VariableDistinguishTable variableDistinguishRet = null;		
		try 
		{
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// Only the third constructor argument, the variable id, is set on the probe, so
			// matching is on that column alone.
			VariableDistinguishTable variableDistinguish = new VariableDistinguishTable(null, null, sVariableId, null, null, null, null, null, null);			
			Example example = Example.create(variableDistinguish);
			criteria = session.createCriteria(VariableDistinguishTable.class);
			criteria = criteria.add(example);
			// The list is fully read before commit and returned to the caller after the finally
			// block has closed the session.
			List<VariableDistinguishTable> variableDistinguishList = criteria.list();			
			transaction.commit();
			return variableDistinguishList;
		} 
		catch (HibernateException he) 
		{
			try 
			{
				if (transaction != null && session.isOpen())
					transaction.rollback();
			} 
			catch (HibernateException he1) 
			{
				log.error(he.getMessage(), he1);
			}
			throw he;
		} 
		finally 
		{
			try 
			{
				HibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			} 
			catch (HibernateException he) 
			{
				log.error(he.getMessage(), he);
			}
		}
		
	}
	
	public static VariableDistinguishTable getVariablesDistinguishById(Long lId) throws HibernateException
	{		
		log.debug("************************* getVariablesDistinguishById ********************");
		new I18N(LocaleContextHolder.getLocale());
		Session session = null;
		Transaction transaction = null;
		try 
		{
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// get returns null when no row has that id, and that null is returned to the caller as
			// is.
			VariableDistinguishTable variableDistinguishTable = session.get(VariableDistinguishTable.class, lId);
			transaction.commit();
			return variableDistinguishTable;
		} 
		catch (HibernateException he) 
		{
			try 
			{
				if (transaction != null && session.isOpen())
					transaction.rollback();
			} 
			catch (HibernateException he1) 
			{
				log.error(he.getMessage(), he1);
			}
			// Only HibernateException gets a rollback; other runtime exceptions skip it and still
			// reach the finally block, which closes the session.
			throw he;
		} 
		finally 
		{
			try 
			{
				HibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			} 
			catch (HibernateException he) 
			{
				log.error(he.getMessage(), he);
			}
		}
	}
	
}
