package com.talrarex.util.extension.Specification_ou;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Static data access for Specification_akc_ou. Except for the save that takes a session, each
 * method opens its own session and closes it in finally.
 */
public class Specifikation_akc_ouManager {
	/**
	 * Saves the specification object into the database in its own session and transaction.
	 * 
	 * @param specification_ou object to be saved into database
	 */

	public static void save(Specification_akc_ou specification_ou) throws HibernateException,Exception
		{
   		// If save or commit throws, the commit is skipped and no rollback is issued here before
   		// the session is closed.
   		Session session=null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();
			session.save(specification_ou);
			transaction.commit();
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
		finally{
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
			
	}
	
	/**
	 * Zapisuje obiekt specyfikacji do bazy danych w podanej sesji. Transakcja nie jest tu używana.
	 * 
	 * @param transaction Transakcja Hibernate
	 * @param session Sesja Hibernate
	 * @param specification_ou Obiekt specyfikacji do zapisu w db.
	 */

	public static void save(Transaction transaction, Session session,
			Specification_akc_ou specification_ou) throws HibernateException,Exception 
		{
 		  // The caller owns the session and its transaction, and the transaction is not used here.
 		  // Nothing is flushed or committed, so the row appears only after the caller commits.
 		  try {
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
		  } 
			session.save(specification_ou);
 		  } catch (HibernateException e) {
			throw e;
		  } catch (Exception e) {
			throw e;
		  }
	} 
	/**
	 * Each element is saved in its own transaction. The rest are still saved after a failing
	 * element, and the first failure is then thrown to the caller.
	 */
	public static void save(List<Specification_akc_ou> specification_ous) throws HibernateException,Exception 
	{  Session session = null;
		Exception failure = null;
		try {
			for(Specification_akc_ou specification_ou : specification_ous)
			{
				try {
					save(specification_ou);					
				} catch (Exception e) {					
					if (failure == null) {
						failure = e;
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
  		  } catch (HibernateException e) {
			throw e;
		  } catch (Exception e) {
			throw e;
		  }
		finally{
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
	/**
	 * Deletes the specification object from the database in its own session and transaction.
	 * 
	 * @param specification_ou object to be deleted from the database
	 */
	public static void delete(Specification_akc_ou specification_ou) throws HibernateException,Exception {
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
 			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();
			session.delete(specification_ou);
			transaction.commit();
		}
		catch (HibernateException e) {
			throw e;
		}
		catch (Exception e) {
			throw e;
		}
		finally{
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
	public static void update(Specification_akc_ou specification_ou) throws Exception {
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();
			session.update(specification_ou);
			transaction.commit();
		}
		catch (HibernateException e) {
			throw e;
		}
		catch (Exception e) {
			throw e;
		}
		finally{
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
		
	}
	/**
	 * A non-numeric id throws NumberFormatException from Long.valueOf. When no row matches, null
	 * is returned.
	 */
	public static Specification_akc_ou getById(String id) throws Exception {
		Specification_akc_ou specification_ou=null;
		Session session=null;
		Transaction transaction=null;
		try{
			
		session=HibernateUtil.getSession();
		if(session==null || !session.isOpen()){
			throw new HibernateException("Sesja jest null lub zamknieta!");
		}
		transaction=session.beginTransaction();
		specification_ou=(Specification_akc_ou)session.createQuery("from Specification_akc_ou  where id=:id").setParameter("id",Long.valueOf(id)).uniqueResult();
		transaction.commit();
		return specification_ou;
		}catch(HibernateException e){
  			throw e;
		}
		catch (Exception e) {
			throw e;
		}
		finally{
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
		
	}
	/**
	 * Pobiera z bazy danych listę Specification_akc_ou spełniających kryterium w postaci mapy filters. 
	 * Klucz - nazwa kolumny w encji, na której ma zostać zastosowany filtr.
	 * Wartość - wzorzec wyrażenia
	 * @param filters Mapa z warunkami do zastosowania w procesie 
	 * @return Lista obiektów Specification_akc_ou
	 */
	@SuppressWarnings("unchecked")
	public static List<Specification_akc_ou> getByCriteria(Map<String, String> filters) 
	{
 		List<Specification_akc_ou> result=null;
 		
  		Session session=null;
 		Transaction transaction=null;
 		try{
 			session=HibernateUtil.getSession();
 			if(session==null || !session.isOpen()){
 				throw new HibernateException("Sesja jest null lub zamknieta!");
 			}
 			transaction=session.beginTransaction();
 			
 			Criteria criteria = session.createCriteria(Specification_akc_ou.class);
 			String filterValue="";
 			// Several keys must all match, and an empty map returns every row. A null value throws
 			// at concat.
 			Set<String> filtersKeys= filters.keySet();
 			for(String filterKey : filtersKeys)
 			{
 				filterValue = filters.get(filterKey);
 				// Each value becomes a case-insensitive prefix match: "%" is appended, then every
 				// "*" is removed. For example, "DZ*" gives "DZ%" and "a*b" gives "ab%".
 				filterValue = filterValue.concat("%");
 				criteria.add(Restrictions.like(filterKey, filterValue.replace("*", "")).ignoreCase());
				
 			}
			result = (List<Specification_akc_ou>)criteria.list();
 			transaction.commit();
 		}catch(HibernateException e){
 			throw e;
 		}
 		finally{
 			if (session != null && session.isOpen()) {
 				session.close();
 			}
 		}
 		
 		return result;
 		
	}
	
	/**
	 * Properties left null on the probe, and the id, are not matched. Results are ordered by
	 * sequence as text.
	 */
	public static List<Specification_akc_ou> getByExample(Specification_akc_ou specification_akc_ou) throws Exception {
		List<Specification_akc_ou> results = null;

		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();
			Criteria criteria = session.createCriteria(Specification_akc_ou.class);
			criteria.addOrder(Order.asc("sequence"));
			criteria.add(Example.create(specification_akc_ou));
			results = (List<Specification_akc_ou>) criteria.list();

			transaction.commit();
		} catch (Exception hibernateException) {
			throw hibernateException;
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}

		return results;
	}
	
	public static List<Specification_akc_ou> getAll() throws Exception {
		List<Specification_akc_ou> specification_ous = null;
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();
			specification_ous = session.createQuery("from Specification_akc_ou ORDER BY sequence ASC").list();
			transaction.commit();
		}
		catch (HibernateException e) {
			throw e;
		}
		catch (Exception e) {
			throw e;
		}
		finally{
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
		return specification_ous;
	}

	/**
	 * Usuwa z bazy danych wszystkie obiekty Specification_akc_ou.
	 * 
	 */
	public static void deleteAll() throws HibernateException, Exception 
	{
		// Each row is deleted in its own transaction. Rows that fail to delete are skipped,
		// and the first failure is thrown after the remaining rows are tried.
		try 
		{
			
			List<Specification_akc_ou> specification_ous = getAll();
			Exception failure = null;
			for(Specification_akc_ou specification_ou : specification_ous)
			{
				try 
				{									
					delete(specification_ou);				
				} catch (Exception e) {					
					if (failure == null) {
						failure = e;
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}					
	}
}
