/*
 * Static HQL query helpers over the Hibernate-mapped CategoryTable entity, keyed by its category
 * column. Each method gets a session from HibernateUtil and rejects a null or closed one. It then
 * opens a transaction, runs a single query and commits. On a HibernateException it logs, tries a
 * rollback and returns what it has: null for the list methods, or a possibly empty map. Seven
 * methods each return the distinct values of one column. The last method gathers all seven
 * attribute columns of a category into a map.
 */
package com.talrarex.util.extension.P0031.inoutMail.externalTable;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class CategoryTableMethods 
{
	/**
	 * Shared log4j logger; every method writes a trace line on entry.
	 */
	public static Logger log = Logger.getLogger(CategoryTableMethods.class);
	
	/**
	 * Returns the distinct category values across all rows, with no filter. The result is null if
	 * the query fails, because result is assigned only after list() succeeds; no rows gives an
	 * empty list.
	 */
	@SuppressWarnings("unchecked")
	public static List<CategoryTable> getCategoryFromCategoryTable() throws HibernateException
	{
		log.trace("************************* getCategoryFromCategoryTable ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        List<CategoryTable> result = null;

        try
        {
           session = HibernateUtil.getSession();
           // A null or closed session is turned into a HibernateException so it takes the same
           // log-and-return-null path; transaction is still null then, so no rollback runs.
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = "select distinct category from CategoryTable";
           
           // With a single selected property, each list element is one distinct column value; the
           // unchecked cast is why the method carries @SuppressWarnings.
           result = (List<CategoryTable>)session.createQuery(sQuery).list();
           
           // Commit runs only after list() has returned, so a failed query reaches the rollback
           // branch instead.
           transaction.commit();
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				// The null check covers failures that happen before any transaction was started.
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            // A rollback failure is only logged; neither exception leaves the method, so the
	            // caller just sees null.
	            log.error(he.getMessage(), he1);
			}
		}
        
		return result;
	}
	
	
	
	
	/**
	 * Returns the distinct scan values of rows whose category equals sCategory. There is an empty
	 * list when nothing matches and null on a Hibernate failure.
	 */
	@SuppressWarnings("unchecked")
	public static List<CategoryTable> getIfScanByCategory(String sCategory) throws HibernateException
	{
		log.trace("************************* getIfScanByCategory ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        List<CategoryTable> result = null;

        try
        {
           session = HibernateUtil.getSession();
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = "select distinct scan from CategoryTable where category = :Category";
           
           // The category is bound as the named parameter :Category rather than joined into the
           // HQL text. Any string, including one with quotes, is therefore matched literally.
           result = (List<CategoryTable>)session.createQuery(sQuery).setParameter("Category", sCategory).list();
           
           transaction.commit();
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            log.error(he.getMessage(), he1);
			}
		}
        
		return result;
	}
	
	
	
	
	/**
	 * Returns the distinct archive values for the given category; null on failure, empty list when
	 * no row matches.
	 */
	@SuppressWarnings("unchecked")
	public static List<CategoryTable> getIfArchiveByCategory(String sCategory) throws HibernateException
	{
		log.trace("************************* getArchiveByCategory ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        List<CategoryTable> result = null;

        try
        {
           session = HibernateUtil.getSession();
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = "select distinct archive from CategoryTable where category = :Category";
           
           result = (List<CategoryTable>)session.createQuery(sQuery).setParameter("Category", sCategory).list();
           
           transaction.commit();
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            log.error(he.getMessage(), he1);
			}
		}
        
		return result;
	}

	
	
	
	
	/**
	 * Returns the distinct classification values for the given category, following the same
	 * session, commit and rollback steps as the methods above.
	 */
	@SuppressWarnings("unchecked")
	public static List<CategoryTable> getClassificationByCategory(String sCategory) throws HibernateException
	{
		log.trace("************************* getClassificationByCategory ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        List<CategoryTable> result = null;

        try
        {
           session = HibernateUtil.getSession();
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = "select distinct classification from CategoryTable where category = :Category";
           
           result = (List<CategoryTable>)session.createQuery(sQuery).setParameter("Category", sCategory).list();
           
           transaction.commit();
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            log.error(he.getMessage(), he1);
			}
		}
        
		return result;
	}
	
	
	
	
	/**
	 * Returns the distinct year values for the given category; null on failure.
	 */
	@SuppressWarnings("unchecked")
	public static List<CategoryTable> getYearByCategory(String sCategory) throws HibernateException
	{
		log.trace("************************* getYearByCategory ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        List<CategoryTable> result = null;

        try
        {
           session = HibernateUtil.getSession();
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = "select distinct year from CategoryTable where category = :Category";
           
           result = (List<CategoryTable>)session.createQuery(sQuery).setParameter("Category", sCategory).list();
           
           transaction.commit();
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            log.error(he.getMessage(), he1);
			}
		}
        
		return result;
	}
	
	
	
	
	/**
	 * Returns the distinct destroy values for the given category; the trace text repeats the
	 * getYearByCategory label.
	 */
	@SuppressWarnings("unchecked")
	public static List<CategoryTable> getIfDestroyByCategory(String sCategory) throws HibernateException
	{
		log.trace("************************* getYearByCategory ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        List<CategoryTable> result = null;

        try
        {
           session = HibernateUtil.getSession();
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = "select distinct destroy from CategoryTable where category = :Category";
           
           result = (List<CategoryTable>)session.createQuery(sQuery).setParameter("Category", sCategory).list();
           
           transaction.commit();
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            log.error(he.getMessage(), he1);
			}
		}
        
		return result;
	}
	
	
	
	
	/**
	 * Returns the distinct forward values for the given category; null on failure, empty list for
	 * an unknown category.
	 */
	@SuppressWarnings("unchecked")
	public static List<CategoryTable> getIfForwardByCategory(String sCategory) throws HibernateException
	{
		log.trace("************************* getYearByCategory ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        List<CategoryTable> result = null;

        try
        {
           session = HibernateUtil.getSession();
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = "select distinct forward from CategoryTable where category = :Category";
           
           result = (List<CategoryTable>)session.createQuery(sQuery).setParameter("Category", sCategory).list();
           
           transaction.commit();
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            log.error(he.getMessage(), he1);
			}
		}
        
		return result;
	}
	
	
	
	
	/**
	 * Returns the distinct archcategory values for the given category under the same transaction
	 * handling.
	 */
	@SuppressWarnings("unchecked")
	public static List<CategoryTable> getArchcategoryByCategory(String sCategory) throws HibernateException
	{
		log.trace("************************* getYearByCategory ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        List<CategoryTable> result = null;

        try
        {
           session = HibernateUtil.getSession();
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = "select distinct archcategory from CategoryTable where category = :Category";
           
           result = (List<CategoryTable>)session.createQuery(sQuery).setParameter("Category", sCategory).list();
           
           transaction.commit();
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            log.error(he.getMessage(), he1);
			}
		}
        
		return result;
	}
	
	
	/**
	 * Returns one map keyed scan, archive, classification, year, destroy, forward and
	 * archcategory, with values converted by toString. Unlike the list methods it never returns
	 * null: on a Hibernate failure or with no matching rows the map is empty.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getRowFromCategoryTableByCategory(String sCategory) throws HibernateException
	{
		log.trace("************************* getRowFromCategoryTableByCategory ********************");
		
        Session session = null;
        
        Transaction transaction = null;

        
        // With several selected properties, Hibernate returns each row as an Object[] in
        // select-list order. Index 0 is scan and index 6 is archcategory.
        List<Object[]> result = null;
        
        Map<String, String> hMap = new HashMap<String, String>();

        try
        {
           session = HibernateUtil.getSession();
           if (session == null || !session.isOpen())
           {
        	   throw new HibernateException("Sesja jest null lub zamknieta!");
           }
           transaction = session.beginTransaction();

           transaction = session.beginTransaction();
           String sQuery = " select scan, archive, classification, year, destroy," +
           		" forward, archcategory from CategoryTable where category = :Category";
           
           result = (List<Object[]>)session.createQuery(sQuery).setParameter("Category", sCategory).list();
           
           // The commit comes before the map is built, so the loop below only reads values already
           // loaded.
           transaction.commit();
           
           Iterator<Object[]> iter = result.iterator();
           // Every row writes the same seven keys, so when several rows share the category the
           // last row returned wins. For example, rows with scan "T" then "N" leave "N".
           while (iter.hasNext())
           {
        	   Object[] oTemp = iter.next();
        	   // A null column value makes toString throw a NullPointerException. The
        	   // HibernateException catch does not handle it, so it propagates to the caller.
        	   hMap.put("scan", oTemp[0].toString());
        	   hMap.put("archive", oTemp[1].toString());
        	   hMap.put("classification", oTemp[2].toString());
        	   hMap.put("year", oTemp[3].toString());
        	   hMap.put("destroy", oTemp[4].toString());
        	   hMap.put("forward", oTemp[5].toString());
        	   hMap.put("archcategory", oTemp[6].toString());
        	   
           }
           
           
		}
		catch (HibernateException he)
		{
            log.error(he.getMessage(), he);
			try
			{
				if (transaction != null) transaction.rollback();
			}
			catch (HibernateException he1)
			{
	            log.error(he.getMessage(), he1);
			}
		}
        
		// If the query or commit failed, the map is returned empty, since it is filled only after
		// the commit.
		return hMap;
	}

}
