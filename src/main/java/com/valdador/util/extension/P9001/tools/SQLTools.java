package com.valdador.util.extension.P9001.tools;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * 
 * Metody bazodanowe
 * w zapytaniach wykorzystywany jest obiekt Session
 * 
 */
public class SQLTools {
	/**
	 * Set by openSession and reused by selectQuery(String) until closeSession is called.
	 */
	public static Logger log = Logger.getLogger(SQLTools.class);
	Session globalSession = null;
	
	/**
	 * Otwórz sesję do bazy danych
	 * @throws Exception
	 */
	public void openSession() throws Exception
	{
		globalSession = HibernateUtil.getSessionFactory().openSession();
	}
	
	/**
	 * Zakończ sesję z bazą danych
	 */
	public void closeSession() {
		if (globalSession != null && globalSession.isOpen()) {
			globalSession.close();
		}
		globalSession = null;
	}
	
	/**
	 * Zwraca dane ze zapytania
	 * 
	 * @param sQueryString
	 * @return lista znalezionych rekordów
	 * @throws Exception
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })	
	public List<Map<String, Object>> selectQuery(String sQueryString, Session session) throws Exception 
	{					
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Query query = session.createSQLQuery(sQueryString);
		log.debug("wykonuje zapytanie: " + sQueryString);
		query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		result = query.list();
		return result;
	}
	
	/**
	 * Zwraca dane ze zapytania. Należy zamknąć sesje do bazy danych;
	 * @param sQueryString
	 * @return lista znalezionych rekordów
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	public List<Map<String, Object>> selectQuery(String sQueryString) {
		// Uses the session from openSession when there is one and leaves it open. Otherwise it
		// opens its own session and closes it in finally.
		Session session = null;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			session = (globalSession != null)
					? globalSession : HibernateUtil.getSessionFactory()
					.openSession();
			result = selectQuery(sQueryString,
					session);
		} catch (Exception ex) {
			log.error("Wykonanie zapytania nie powiodło się");
			log.error(ex.getMessage());
		} finally {
			if (session != globalSession && session != null && session.isOpen()) {
				session.close();
			}
		}
		return result;
	}
	
	/**
	 * Uaktualnij baze danych przekazanym zapytaniem
	 * 
	 * @param sQuery
	 * @throws Exception
	 */
	public boolean updateQuery(String sQuery) throws Exception {
		// Tworzymy połączenie do bazy danych
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();
			transaction = session.beginTransaction();
			
			// Tworzymy zapytanie
			log.debug("Wykonuję następujące zapytanie: " + sQuery);
			session.createSQLQuery(sQuery).executeUpdate();
			transaction.commit();
			return true;
		} catch (Exception ex) {			
			if (transaction != null) {
				transaction.rollback();
			}
			log.error("Wykonanie zapytania nie powiodło się");
			log.error(ex.getMessage());
			return false;
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}

	}


	
}
