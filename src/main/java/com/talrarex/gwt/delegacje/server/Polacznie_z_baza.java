/*
 * Stores and loads per-record data in the database through Hibernate for two parallel entity sets:
 * the *_kraj classes and the *_zagra classes. Each set has a header row keyed by the record
 * number, plus expense rows and route rows that carry that number in Nr_del. Every writer replaces
 * data rather than merging it. It deletes the old rows in one session and transaction, closes that
 * session, then opens a fresh one and inserts the new rows in a second transaction. Readers
 * flatten rows into String maps whose keys match what the writers expect. HibernateException is
 * logged and never rethrown, so callers get no exception, and readers return an empty map.
 */
package com.talrarex.gwt.delegacje.server;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_kraj_dane_podst;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_kraj_trasa;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_kraj_wydatki;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_zagra_dane_podst;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_zagra_trasa;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_zagra_wydatki;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Holds only static methods; the one piece of shared state is the logger. Each method gets its own
 * session from HibernateUtil and releases it in its own finally block, so calls do not depend on
 * one another.
 */
public class Polacznie_z_baza
{
/**
 * The logger is looked up by the fixed name "MojLog" rather than by class, so its output follows
 * whatever log4j configuration exists for that name.
 */
public static Logger log = Logger.getLogger("MojLog");
	/**
	 * Replaces the single header row whose identifier is the map's "Numer_delegacji" value. Only
	 * the keys read below are stored, and a missing key stores null in that field.
	 */
	public static void zapis_do_bazy_dane_podstawowe_del_kraj(HashMap<String, String> dane_podstawowe)
	{
		Session session = null;
		Transaction tx = null;
		DB_del_kraj_dane_podst dane_podst = new DB_del_kraj_dane_podst();

		try 
		{
			//usuwanie
			session = HibernateUtil.getSession();
			// Throwing here leaves tx null, so the outer catch skips the rollback and only logs.
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			tx = session.beginTransaction();
				// The delete runs and commits in a transaction of its own before the insert
				// begins. If the insert later fails, the old header is already gone.
				try 
				{
					String nr_del = dane_podstawowe.get("Numer_delegacji");
					// Looks the row up by primary key; when nothing matches, there is nothing to
					// delete and the empty transaction still commits.
					DB_del_kraj_dane_podst row = session.get(DB_del_kraj_dane_podst.class, nr_del);
					if(row!=null)
					{
						session.delete(row);
					}
					tx.commit();
				} 
				catch (Exception e) 
				{
					// The delete failure is rolled back and swallowed here without being rethrown,
					// so the method still goes on to insert. With an old row still present, that
					// save may then fail on a duplicate key.
					try {
						if (tx != null && session.isOpen())
							tx.rollback();
					} catch (HibernateException he) {
						log.error(he.getMessage(), he);
					}
				}
			 
				finally 
				{
					// Closes the delete session before the insert phase. A failure to close is
					// rethrown, reaches the outer catch, and skips the insert.
					try {
						if (session != null && session.isOpen())
							session.close();
					} catch (HibernateException he) {
						log.error(he.getMessage(), he);
						throw he;
					}
				}
			
			//dodawanie
			session = HibernateUtil.getSession();
			// Starts the insert phase on a session obtained again from HibernateUtil; unlike the
			// first fetch, it is not checked for null or closed.
			tx = session.beginTransaction();
			
			dane_podst.setCel(dane_podstawowe.get("Cel_wyjazdu"));
			dane_podst.setData_odjazdu(dane_podstawowe.get("Data_odjazdu"));
			dane_podst.setData_powrotu(dane_podstawowe.get("Data_powrotu"));
			dane_podst.setMiasto_docelowe(dane_podstawowe.get("Miasto_docelowe"));
			dane_podst.setNr_del(dane_podstawowe.get("Numer_delegacji"));
			dane_podst.setDoby_sr_miejskie(dane_podstawowe.get("Doby_sr_miejskie"));
			dane_podst.setSr_lokomocji(dane_podstawowe.get("Sr_lokomocji"));
			dane_podst.setMarka_pojazdu(dane_podstawowe.get("Marka_pojazdu"));
			dane_podst.setNr_rej(dane_podstawowe.get("Nr_rej"));
			dane_podst.setRachunki_paliwo(dane_podstawowe.get("Rachunki_paliwo"));
			dane_podst.setIlosc_niezap_nocleg(dane_podstawowe.get("Ilosc_niezap_nocleg"));
			dane_podst.setIlosc_sniadan(dane_podstawowe.get("Ilosc_sniadan"));
			// The map key is "Ilosc_obiad" but the setter is the obiadow one. The reader writes
			// back under the same key, so a save and a load round-trip.
			dane_podst.setIlosc_obiadow(dane_podstawowe.get("Ilosc_obiad"));
			dane_podst.setIlosc_kolacji(dane_podstawowe.get("Ilosc_kolacji"));	
			// The entity was built before the try and is saved once; the commit makes the insert
			// permanent.
			session.save(dane_podst);
			tx.commit();
		}
		catch (HibernateException he) {
			// Rollback is attempted only while the session is still open. After an error in the
			// delete phase, the inner finally has already closed it.
			try {
				if (tx != null && session.isOpen())
					tx.rollback();
				
				// The rethrow is caught at once by the catch just below, so the error is only
				// logged and the method returns normally.
				throw he;

			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);

			}
		}

		finally 
		{
			try {
				// Always runs, whether the method succeeded or failed. It first asks HibernateUtil
				// to close its session, then closes the local one if it is still open; close
				// errors are logged.
				HibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
	}
	
	/**
	 * Replaces every expense row carrying nr_del with one row per element of wydatki. Each element
	 * is {wydatek, koszt}, read from indexes 0 and 1. An empty array just deletes all the old
	 * rows.
	 */
	public static void zapis_do_bazy_wydatki_del_kraj(String[][] wydatki,String nr_del)
	{
		Session session = null;
		Transaction tx = null;
					
		try 
		{
			//usuwanie
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) 
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			tx = session.beginTransaction();
			
			 try {
	         // The HQL uses the entity property Nr_del with a bound named parameter, so the value
	         // never becomes part of the query text.
	         Query query = session.
	                 createQuery(" from DB_del_kraj_wydatki as u where u.Nr_del =:nr_del ");

	         query.setParameter("nr_del", nr_del);

	         List<DB_del_kraj_wydatki> result = query.list();
	         // Deletes entity by entity from the loaded list; with no matches the loop does
	         // nothing and the commit still runs.
	         for(int a=0;a<result.size();a++)
	         {
	        	session.delete(result.get(a)); 
	         }
	         tx.commit();
			 }
	         catch (Exception e) 
	 		{
	 			// Unlike the header writer, this rolls back, wraps and rethrows the failure. The
	 			// insert phase is skipped, and the outer catch logs the error.
	 			try {
	 				if (tx != null && session.isOpen())
	 					tx.rollback();
	 			} catch (HibernateException he) {
	 				log.error(he.getMessage(), he);
	 			}
	 			throw new HibernateException(e.getMessage(), e);
	 		}

	 		finally {
	 			try {
	 				// The delete session is closed here on both the success and the failure path,
	 				// before any insert.
	 				if (session != null && session.isOpen())
	 					session.close();
	 			} catch (HibernateException he) {
	 				log.error(he.getMessage(), he);
	 				throw he;
	 			}
	 		}
			
			//dodawanie
			
			session = HibernateUtil.getSession();
			
			tx = session.beginTransaction();
			
			// Each element needs at least two entries, or ArrayIndexOutOfBoundsException is
			// thrown. That is not a HibernateException, so it escapes to the caller after the
			// finally has run.
			for(int i=0;i<wydatki.length;i++)
			{
				DB_del_kraj_wydatki DBwydatki = new DB_del_kraj_wydatki();
				
				DBwydatki.setWydatek(wydatki[i][0]);
				DBwydatki.setKoszt(wydatki[i][1]);
				DBwydatki.setNr_del(nr_del);
				session.save(DBwydatki);
			}
			
			// One commit covers all the inserted rows, so the insert succeeds or fails as a unit,
			// separate from the delete that already committed.
			tx.commit();
		} 
		catch (HibernateException he) {
			try {
				// After a failure in the delete phase, the session is closed, so no rollback is
				// tried here; the inner catch already did it.
				if (tx != null && session.isOpen())
					tx.rollback();
				
				throw he;

			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);

			}
		}

		finally {
			try {
				// Runs on every path, including exceptions that are not Hibernate ones, which are
				// not caught above.
				HibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		
	}
	/**
	 * Replaces every route row carrying nr_del. Each element of trasa needs 8 entries, in the
	 * order the setters below read them.
	 */
	public static void zapis_do_bazy_trase_del_kraj(String[][] trasa,String nr_del)
	{
		Session session = null;
		Transaction tx = null;
					
		try {
			//usuwanie
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			tx = session.beginTransaction();
			
			try {
				// Selects the route rows for this number. The loaded entities are only handed to
				// session.delete, one at a time.
				Query query = session.
				        createQuery(" from DB_del_kraj_trasa as u where u.Nr_del =:nr_del ");
	
				query.setParameter("nr_del", nr_del);
	
				List<DB_del_kraj_wydatki> result = query.list();
				for(int a=0;a<result.size();a++)
				    {
				    session.delete(result.get(a)); 
				    }
					tx.commit();
				}
				
			    catch (Exception e) {
					try {
						if (tx != null && session.isOpen())
							tx.rollback();
						} 
					catch (HibernateException he) {
						log.error(he.getMessage(), he);
				        }	
					// The wrapped rethrow sends control to the outer catch once the inner finally
					// has closed the session, so nothing is inserted.
					throw new HibernateException(e.getMessage(), e);
			    }
				finally {
					try {
						if (session != null && session.isOpen())
							session.close();
						} 
					catch (HibernateException he) {
						log.error(he.getMessage(), he);
						throw he;
				    }
			    }	
					//dodawanie
					
					session = HibernateUtil.getSession();
					
					tx = session.beginTransaction();
					
					// Column layout, e.g. row {A, d1, g1, B, d2, g2, s, km}: 0 to 2 are the
					// departure place, date and time, 3 to 5 the arrival place, date and time, 6
					// is the transport and 7 the distance.
					for(int i=0;i<trasa.length;i++)
					{
						DB_del_kraj_trasa DBtrasa = new DB_del_kraj_trasa();
						
						DBtrasa.setWyjazd_miejscowowsc(trasa[i][0]);
						DBtrasa.setWyjazd_data(trasa[i][1]);
						DBtrasa.setWyjazd_godzina(trasa[i][2]);
						DBtrasa.setPrzyjazd_miejscowowsc(trasa[i][3]);
						DBtrasa.setPrzyjazd_data(trasa[i][4]);
						DBtrasa.setPrzyjazd_godzina(trasa[i][5]);
						DBtrasa.setSr_trans(trasa[i][6]);
						DBtrasa.setKm(trasa[i][7]);
						DBtrasa.setNr_del(nr_del);
						
						session.save(DBtrasa);
						
					}
					
					// All the route rows are committed together in the insert transaction.
					tx.commit();
					}
							catch (HibernateException he) {
													// As in the other writers, the rethrow below is
													// caught by the next catch, so the failure is only
													// logged.
													try {
														if (tx != null && session.isOpen())
															tx.rollback();
														
														throw he;
			
													} catch (HibernateException he1) {
														log.error(he.getMessage(), he1);
													}
									              }
			
						finally {
										try {
												// Releases both the HibernateUtil session and the
												// local one, whatever the outcome.
												HibernateUtil.closeSession();
												if (session != null && session.isOpen())
															session.close();
												} 
										catch (HibernateException he) {
																			log.error(he.getMessage(), he);
																	   }
									}
				
	}
	
	/**
	 * Loads the header row with identifier Nr_del into a map using the same keys the domestic
	 * header writer reads. The map is empty when no row exists or when a Hibernate error occurs.
	 */
	public static HashMap<String, String> odczyt_z_bazy_dane_podstawowe_del_kraj(String Nr_del)
	{
		Session session = null;
		  Transaction tx = null;
		  HashMap<String, String> dane_podst = new HashMap<String, String>();

		  try {
		    session = HibernateUtil.getSession();
		    if (session == null || !session.isOpen()) {
		      throw new HibernateException("Sesja jest null lub zamknieta!");
		    }

			tx = session.beginTransaction();
			

			// A lookup by primary key returns null when there is no row, leaving the map empty but
			// still committing.
			DB_del_kraj_dane_podst row = session.get(DB_del_kraj_dane_podst.class, Nr_del);
			
			 if (row!=null)
	         {
	           dane_podst.put("Cel_wyjazdu",row.getCel());
		       dane_podst.put("Data_odjazdu",row.getData_odjazdu());
			   dane_podst.put("Data_powrotu", row.getData_powrotu());
		       dane_podst.put("Miasto_docelowe", row.getMiasto_docelowe());
		       dane_podst.put("Numer_delegacji", row.getNr_del());
			   dane_podst.put("Doby_sr_miejskie", row.getDoby_sr_miejskie());
		       dane_podst.put("Sr_lokomocji", row.getSr_lokomocji());
		       dane_podst.put("Marka_pojazdu", row.getMarka_pojazdu());
		       dane_podst.put("Nr_rej", row.getNr_rej());
		       dane_podst.put("Rachunki_paliwo", row.getRachunki_paliwo());
		       dane_podst.put("Ilosc_niezap_nocleg", row.getIlosc_niezap_nocleg());
		       dane_podst.put("Ilosc_sniadan", row.getIlosc_sniadan());
		       dane_podst.put("Ilosc_obiad", row.getIlosc_obiadow());
		       dane_podst.put("Ilosc_kolacji", row.getIlosc_kolacji());
	         }
			
			// The read-only transaction is committed, not rolled back, on the normal path.
			tx.commit();
		  } 
		  
		  catch (HibernateException he) 
		   {
		    // The rethrow is caught right away and logged; the method then returns a new empty
		    // map, and the finally still closes the session.
		    try {
		      if (tx != null && session.isOpen())
		        tx.rollback();

		      throw he;

		    } catch (HibernateException he1) {
		      log.error(he.getMessage(), he1);
		    }

		    // On error, callers get an empty map, the same result as for a missing row.
		    return new HashMap<String, String>();
		  } 
		  
		  finally
		   {
		    try {
		      HibernateUtil.closeSession();
		      if (session != null && session.isOpen())
		        session.close();
		    } catch (HibernateException he) {
		      log.error(he.getMessage(), he);
		    }
		  }

		// Reached only on success.
		return dane_podst;
	}
	
	/**
	 * Flattens the expense rows for Nr_del into one map. For example, two rows give
	 * liczba_wierszy="2", koszt0, wydatek0, koszt1 and wydatek1.
	 */
	public static HashMap<String, String> odczyt_z_bazy_wydatki_del_kraj(String Nr_del)
	{
		 Session session = null;
		  Transaction tx = null;

		 

		  HashMap<String, String> dane = new HashMap<String, String>();

		  try {
		    session = HibernateUtil.getSession();

		    if (session == null || !session.isOpen()) {
		      throw new HibernateException("Sesja jest null lub zamknieta!");
		    }

			tx = session.beginTransaction();

			Query query = session.
			        createQuery(" from DB_del_kraj_wydatki as u where u.Nr_del =:nr_del ");
			
			query.setParameter("nr_del", Nr_del);
			
			List<DB_del_kraj_wydatki> result = query.list();
			 
			    // The count lets callers loop over the indexed keys; it is "0" when there are no
			    // rows.
			    dane.put("liczba_wierszy",String.valueOf(result.size()));
				// The index follows the order in which the query returns rows, and the query has
				// no ORDER BY.
				for(int a=0;a<result.size();a++)
				{
					dane.put("koszt"+a,result.get(a).getKoszt());
					dane.put("wydatek"+a,result.get(a).getWydatek());	
				}
			

			tx.commit();
		  
		  } 
		  
		  catch (HibernateException he) 
		   {
		    try {
		      if (tx != null && session.isOpen())
		        tx.rollback();

		      throw he;

		    } catch (HibernateException he1) {
		      log.error(he.getMessage(), he1);
		    }

		    // The error map has no liczba_wierszy key at all, unlike an empty result, which has
		    // the key set to "0".
		    return new HashMap<String, String>();
		  } 
		  
		  finally
		   {
		    try {
		      HibernateUtil.closeSession();
		      if (session != null && session.isOpen())
		        session.close();
		    } catch (HibernateException he) {
		      log.error(he.getMessage(), he);
		    }
		  }

		return dane;
	}
	

	/**
	 * Flattens the route rows for Nr_del into 8 keys per row, each with the row index appended,
	 * plus liczba_wierszy.
	 */
	public static HashMap<String, String> odczyt_z_bazy_trasa_del_kraj(String Nr_del)
	{
		 Session session = null;
		  Transaction tx = null;

		 

		  HashMap<String, String> dane = new HashMap<String, String>();

		  try {
		    session = HibernateUtil.getSession();

		    if (session == null || !session.isOpen()) {
		      throw new HibernateException("Sesja jest null lub zamknieta!");
		    }

			tx = session.beginTransaction();

			Query query = session.
			        createQuery(" from DB_del_kraj_trasa as u where u.Nr_del =:nr_del ");
			
			query.setParameter("nr_del", Nr_del);
			
			List<DB_del_kraj_trasa> result = query.list();
			      
				// The count key is set before the loop, so it is present even with zero rows.
				dane.put("liczba_wierszy",String.valueOf(result.size()));

				for(int a=0;a<result.size();a++)
				{
					// The map keys are spelled "miejscowosc" even though the entity getters are
					// spelled differently; callers must use the keys as written here.
					dane.put("wyjazd_miejscowosc"+a,result.get(a).getWyjazd_miejscowowsc());
					dane.put("wyjazd_data"+a,result.get(a).getWyjazd_data());
					dane.put("wyjazd_godzina"+a,result.get(a).getWyjazd_godzina());
					dane.put("przyjazd_miejscowosc"+a,result.get(a).getPrzyjazd_miejscowowsc());
					dane.put("przyjazd_data"+a,result.get(a).getPrzyjazd_data());
					dane.put("przyjazd_godzina"+a,result.get(a).getPrzyjazd_godzina());
					dane.put("sr_trans"+a,result.get(a).getSr_trans());
					dane.put("km"+a,result.get(a).getKm());
				}
			

			tx.commit();
		  
		  } 
		  
		  catch (HibernateException he) 
		   {
		    try {
		      if (tx != null && session.isOpen())
		        tx.rollback();

		      throw he;

		    } catch (HibernateException he1) {
		      log.error(he.getMessage(), he1);
		    }

		    return new HashMap<String, String>();
		  } 
		  
		  finally
		   {
		    try {
		      HibernateUtil.closeSession();
		      if (session != null && session.isOpen())
		        session.close();
		    } catch (HibernateException he) {
		      log.error(he.getMessage(), he);
		    }
		  }

		return dane;
	}
	
	
	
	
	
	
	/**
	 * Replaces the header row for the other entity set. It has the same delete-then-insert flow as
	 * the domestic writer, but more fields, split into _kraj and _zagra counts.
	 */
	public static void zapis_do_bazy_dane_podstawowe_del_zagra(HashMap<String, String> dane_podstawowe)
	{
		Session session = null;
		Transaction tx = null;
		DB_del_zagra_dane_podst dane_podst = new DB_del_zagra_dane_podst();

		try 
		{  
			
			//usuwanie 
			
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}

			tx = session.beginTransaction();
			
						try 
				        {
							String nr_del = dane_podstawowe.get("Numer_delegacji");
							// The primary-key lookup uses the value of "Numer_delegacji"; a
							// missing row means nothing is deleted.
							DB_del_zagra_dane_podst row = session.get(DB_del_zagra_dane_podst.class, nr_del);
							
							if(row!=null)
							{
								session.delete(row);
							}
							tx.commit();
				        } 
				        catch (Exception e) 
				        {
				          // The delete error is swallowed here as well, so the insert is still
				          // attempted.
				          try {
				            if (tx != null && session.isOpen())
				              tx.rollback();
				          } catch (HibernateException he) {
				            log.error(he.getMessage(), he);
				          }
				        }

				        finally {
				          try {
				            if (session != null && session.isOpen())
				              session.close();
				          } catch (HibernateException he) {
				            log.error(he.getMessage(), he);
				            throw he;
				          }
				        }
			
			
			
			
			// The insert phase uses a newly obtained session with no null or open check.
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			
			// The keys with a "Kraj" suffix or "_kraj" go to the _kraj setters. The plain
			// "Ilosc_sniadan", "Ilosc_obiad" and "Ilosc_kolacji" keys go to the _zagra setters,
			// and "Ilosc_miast_bez_dojaz_dworzec" feeds the dworzec setter.
			dane_podst.setNr_del(dane_podstawowe.get("Numer_delegacji"));
			dane_podst.setCel(dane_podstawowe.get("Cel_wyjazdu"));
			dane_podst.setData_odjazdu(dane_podstawowe.get("Data_odjazdu"));
			dane_podst.setData_powrotu(dane_podstawowe.get("Data_powrotu"));
			dane_podst.setKraj_docelowy(dane_podstawowe.get("Kraj_docelowy"));
			dane_podst.setMiasto_docelowe(dane_podstawowe.get("Miasto_docelowe"));			
			dane_podst.setSr_lokomocji(dane_podstawowe.get("Sr_lokomocji"));
			dane_podst.setMarka_pojazdu(dane_podstawowe.get("Marka_pojazdu"));
			dane_podst.setNr_rej(dane_podstawowe.get("Nr_rej"));
			dane_podst.setRachunki_paliwo(dane_podstawowe.get("Rachunki_paliwo"));		
			dane_podst.setDoby_sr_miejskie_kraj(dane_podstawowe.get("Doby_sr_miejskie_kraj"));
			dane_podst.setIlosc_niezap_nocleg_kraj(dane_podstawowe.get("Ilosc_niezap_nocleg_kraj"));
			dane_podst.setIlosc_sniadan_kraj(dane_podstawowe.get("Ilosc_sniadanKraj"));
			dane_podst.setIlosc_obiadow_kraj(dane_podstawowe.get("Ilosc_obiadKraj"));
			dane_podst.setIlosc_kolacji_kraj(dane_podstawowe.get("Ilosc_kolacjiKraj"));
			dane_podst.setDoby_sr_miejskie_zagra(dane_podstawowe.get("Doby_sr_miejskie_zagra"));
			dane_podst.setIlosc_niezap_nocleg_zagra(dane_podstawowe.get("Ilosc_niezap_nocleg_zagra"));
			dane_podst.setIlosc_niezap_dworzec_zagra(dane_podstawowe.get("Ilosc_miast_bez_dojaz_dworzec"));
			dane_podst.setIlosc_sniadan_zagra(dane_podstawowe.get("Ilosc_sniadan"));
			dane_podst.setIlosc_obiadow_zagra(dane_podstawowe.get("Ilosc_obiad"));
			dane_podst.setIlosc_kolacji_zagra(dane_podstawowe.get("Ilosc_kolacji"));
				
			
			session.save(dane_podst);
			tx.commit();
		}
		catch (HibernateException he) {
			// A rollback is tried if the session is still open; the error is then logged and not
			// propagated.
			try {
				if (tx != null && session.isOpen())
					tx.rollback();
				
				throw he;

			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);

			}
		}

		finally 
		{
			try {
				// Cleans up the sessions on every path, logging any error from closing them.
				HibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
	}
	
	/**
	 * Replaces every expense row for nr_del. Each element of wydatki needs 4 entries: wydatek,
	 * koszt, waluta and data, at indexes 0 to 3.
	 */
	public static void zapis_do_bazy_wydatki_del_zagra(String[][] wydatki,String nr_del)
	{
		Session session = null;
		Transaction tx = null;
					
		try {
			//usuwanie
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			tx = session.beginTransaction();
			
			 // The HQL selects the rows through the Nr_del property, with the value bound as a
			 // parameter.
			 try {
		         Query query = session.
		                 createQuery(" from DB_del_zagra_wydatki as u where u.Nr_del =:nr_del ");

		         query.setParameter("nr_del", nr_del);

		         List<DB_del_zagra_wydatki> result = query.list();
		         for(int a=0;a<result.size();a++)
		         {
		        	session.delete(result.get(a)); 
		         }
		         tx.commit();
				 }
		         catch (Exception e) 
		         {
		           // A failed delete is rolled back and rethrown as a HibernateException, so no
		           // new rows are inserted.
		           try {
		             if (tx != null && session.isOpen())
		               tx.rollback();
		           } catch (HibernateException he) {
		             log.error(he.getMessage(), he);
		           }
		           throw new HibernateException(e.getMessage(), e);
		         }

		         finally {
		           try {
		             if (session != null && session.isOpen())
		               session.close();
		           } catch (HibernateException he) {
		             log.error(he.getMessage(), he);
		             throw he;
		           }
		         }
			
			//dodawanie
			
			session = HibernateUtil.getSession();
			
			tx = session.beginTransaction();
			
			// A row shorter than 4 throws ArrayIndexOutOfBoundsException, which is not caught and
			// leaves the method after the finally has run.
			for(int i=0;i<wydatki.length;i++)
			{
				DB_del_zagra_wydatki DBwydatki = new DB_del_zagra_wydatki();
				
				DBwydatki.setWydatek(wydatki[i][0]);
				DBwydatki.setKoszt(wydatki[i][1]);
				DBwydatki.setWaluta(wydatki[i][2]);				
				DBwydatki.setData(wydatki[i][3]);
				DBwydatki.setNr_del(nr_del);
				
				
				
				session.save(DBwydatki);
				
			}
			
			// Commits all the new expense rows together.
			tx.commit();
		}
		catch (HibernateException he) {
			// The failure ends up logged only, because the rethrow is caught by the catch below.
			try {
				if (tx != null && session.isOpen())
					tx.rollback();
				
				throw he;

			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);

			}
		}

		finally {
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		
	}
	/**
	 * Replaces every route row for nr_del. Each element of trasa needs 12 entries.
	 */
	public static void zapis_do_bazy_trase_del_zagra(String[][] trasa,String nr_del)
	{
		Session session = null;
		Transaction tx = null;
					
		try {
			//usuwanie
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			tx = session.beginTransaction();
			
			try {
				// The rows to remove are chosen only by their Nr_del value.
				Query query = session.
				        createQuery(" from DB_del_zagra_trasa as u where u.Nr_del =:nr_del ");
	
				query.setParameter("nr_del", nr_del);
	
				List<DB_del_zagra_trasa> result = query.list();
				for(int a=0;a<result.size();a++)
				    {
				    session.delete(result.get(a)); 
				    }
					tx.commit();
				}
				
			    catch (Exception e) {
					try {
						if (tx != null && session.isOpen())
							tx.rollback();
						} 
					catch (HibernateException he) {
						log.error(he.getMessage(), he);
				        }	
					// Wrapping the error sends it to the outer catch and skips the insert phase.
					throw new HibernateException(e.getMessage(), e);
			    }
	
				finally {
					try {
						if (session != null && session.isOpen())
							session.close();
						} 
					catch (HibernateException he) {
						log.error(he.getMessage(), he);
						throw he;
				    }
			    }	
					//dodawanie
					
					session = HibernateUtil.getSession();
					
					tx = session.beginTransaction();
					
					// Column layout: 0 to 3 are the departure country, place, date and time, 4 to
					// 7 the arrival country, place, date and time, 8 the transport, 9 the
					// distance, and 10 and 11 the border-crossing date and time.
					for(int i=0;i<trasa.length;i++)
					{
						DB_del_zagra_trasa DBtrasa = new DB_del_zagra_trasa();
						
						DBtrasa.setWyjazd_kraj(trasa[i][0]);
						DBtrasa.setWyjazd_miejscowowsc(trasa[i][1]);
						DBtrasa.setWyjazd_data(trasa[i][2]);
						DBtrasa.setWyjazd_godzina(trasa[i][3]);
						DBtrasa.setPrzyjazd_kraj(trasa[i][4]);
						DBtrasa.setPrzyjazd_miejscowowsc(trasa[i][5]);
						DBtrasa.setPrzyjazd_data(trasa[i][6]);
						DBtrasa.setPrzyjazd_godzina(trasa[i][7]);
						DBtrasa.setSr_trans(trasa[i][8]);
						DBtrasa.setKm(trasa[i][9]);
						DBtrasa.setData_przekroczenia_granicy(trasa[i][10]);
						DBtrasa.setGodzina_przekroczenia_granicy(trasa[i][11]);
						DBtrasa.setNr_del(nr_del);
						
						session.save(DBtrasa);
						
					}
					
					// One commit for every route row inserted.
					tx.commit();
					}
							catch (HibernateException he) {
													// The failure is logged and swallowed, as in the
													// other writers.
													try {
														if (tx != null && session.isOpen())
															tx.rollback();
														
														throw he;
			
													} catch (HibernateException he1) {
														log.error(he.getMessage(), he1);
													}
									              }
			
						finally {
										try {
												HibernateUtil.closeSession();
												if (session != null && session.isOpen())
															session.close();
												} 
										catch (HibernateException he) {
																			log.error(he.getMessage(), he);
																	   }
									}
				
	}
	
	/**
	 * Loads the header row for Nr_del into a map. The meal-count keys follow the writer's mapping:
	 * plain keys for the _zagra counts and keys with a "Kraj" suffix for the _kraj counts.
	 */
	public static HashMap<String, String> odczyt_z_bazy_dane_podstawowe_del_zagra(String Nr_del)
	{
		Session session = null;
		
		HashMap<String, String> dane_podst = new HashMap<String, String>();
		
		Transaction tx = null;

		try {
		      session = HibernateUtil.getSession();
		      if (session == null || !session.isOpen()) {
		        throw new HibernateException("Sesja jest null lub zamknieta!");
		      }

			tx = session.beginTransaction();
			
			// The lookup is by primary key; a null result leaves the map empty.
			DB_del_zagra_dane_podst row = session.get(DB_del_zagra_dane_podst.class, Nr_del);
			
			if (row!=null)
	        {
				dane_podst.put("Cel_wyjazdu",row.getCel());
				dane_podst.put("Data_odjazdu",row.getData_odjazdu());
				dane_podst.put("Data_powrotu", row.getData_powrotu());
				dane_podst.put("Kraj_docelowy",row.getKraj_docelowy());
				dane_podst.put("Miasto_docelowe", row.getMiasto_docelowe());
				dane_podst.put("Numer_delegacji", row.getNr_del());
				dane_podst.put("Sr_lokomocji", row.getSr_lokomocji());
				dane_podst.put("Marka_pojazdu", row.getMarka_pojazdu());
				dane_podst.put("Nr_rej", row.getNr_rej());
				dane_podst.put("Rachunki_paliwo", row.getRachunki_paliwo());
				dane_podst.put("Doby_sr_miejskie_kraj", row.getDoby_sr_miejskie_kraj());
				dane_podst.put("Ilosc_niezap_nocleg_kraj", row.getIlosc_niezap_nocleg_kraj());
				dane_podst.put("Ilosc_zap_wyzywienie_kraj", row.getIlosc_zap_wyzywienie_kraj());
				dane_podst.put("Doby_sr_miejskie_zagra", row.getDoby_sr_miejskie_zagra());
				dane_podst.put("Ilosc_niezap_nocleg_zagra", row.getIlosc_niezap_nocleg_zagra());
				// The key matches the one the writer reads for the dworzec count, so the value
				// round-trips.
				dane_podst.put("Ilosc_miast_bez_dojaz_dworzec", row.getIlosc_niezap_dworzec_zagra());
				dane_podst.put("Ilosc_sniadan", row.getIlosc_sniadan_zagra());
				dane_podst.put("Ilosc_obiad", row.getIlosc_obiadow_zagra());
				dane_podst.put("Ilosc_kolacji", row.getIlosc_kolacji_zagra());
				dane_podst.put("Ilosc_sniadanKraj", row.getIlosc_sniadan_kraj());
				dane_podst.put("Ilosc_obiadKraj", row.getIlosc_obiadow_kraj());
				dane_podst.put("Ilosc_kolacjiKraj", row.getIlosc_kolacji_kraj());
	        }
			
			tx.commit();
		  } 
		  
		  catch (HibernateException he) 
		   {
		    try {
		      if (tx != null && session.isOpen())
		        tx.rollback();

		      throw he;

		    } catch (HibernateException he1) {
		      log.error(he.getMessage(), he1);
		    }

		    // On a Hibernate error the method returns an empty map after logging.
		    return new HashMap<String, String>();
		  } 
		  
		  finally
		   {
		    try {
		      HibernateUtil.closeSession();
		      if (session != null && session.isOpen())
		        session.close();
		    } catch (HibernateException he) {
		      log.error(he.getMessage(), he);
		    }
		  }

		return dane_podst;
	}
	
	/**
	 * Flattens the expense rows into the keys koszt, wydatek, waluta and data, each with the row
	 * index appended, plus liczba_wierszy. One row gives five entries.
	 */
	public static HashMap<String, String> odczyt_z_bazy_wydatki_del_zagra(String Nr_del)
	{
		Session session = null;
		  Transaction tx = null;
		  HashMap<String, String> dane = new HashMap<String, String>();
		  

		  try {
		    session = HibernateUtil.getSession();

		    if (session == null || !session.isOpen()) {
		      throw new HibernateException("Sesja jest null lub zamknieta!");
		    }

			tx = session.beginTransaction();

			Query query = session.
			        createQuery(" from DB_del_zagra_wydatki as u where u.Nr_del =:nr_del ");
			
			query.setParameter("nr_del", Nr_del);
			
			List<DB_del_zagra_wydatki> result = query.list();
			        
				 // The count is stored as a decimal string, for example "3".
				 dane.put("liczba_wierszy",String.valueOf(result.size()));
					for(int a=0;a<result.size();a++)
					{
						dane.put("koszt"+a,result.get(a).getKoszt());
						dane.put("wydatek"+a,result.get(a).getWydatek());	
						dane.put("waluta"+a,result.get(a).getWaluta());
						dane.put("data"+a,result.get(a).getData());
					}
				

			tx.commit();
		  
		  } 
		  
		  catch (HibernateException he) 
		   {
		    try {
		      if (tx != null && session.isOpen())
		        tx.rollback();

		      throw he;

		    } catch (HibernateException he1) {
		      log.error(he.getMessage(), he1);
		    }

		    // The error map lacks liczba_wierszy, which distinguishes it from a genuine empty
		    // result.
		    return new HashMap<String, String>();
		  } 
		  
		  finally
		   {
		    try {
		      HibernateUtil.closeSession();
		      if (session != null && session.isOpen())
		        session.close();
		    } catch (HibernateException he) {
		      log.error(he.getMessage(), he);
		    }
		  }

		return dane;
	}
	/**
	 * Flattens the route rows into 12 indexed keys per row plus liczba_wierszy; the row order is
	 * whatever the query returns.
	 */
	public static HashMap<String, String> odczyt_z_bazy_trasa_del_zagra(String Nr_del)
	{
		 Session session = null;
		  Transaction tx = null;

		 

		  HashMap<String, String> dane = new HashMap<String, String>();

		  try {
		    session = HibernateUtil.getSession();

		    if (session == null || !session.isOpen()) {
		      throw new HibernateException("Sesja jest null lub zamknieta!");
		    }

			tx = session.beginTransaction();

			Query query = session.
			        createQuery(" from DB_del_zagra_trasa as u where u.Nr_del =:nr_del ");
			
			query.setParameter("nr_del", Nr_del);
			
			List<DB_del_zagra_trasa> result = query.list();
			      
				// The count is present even when no rows match.
				dane.put("liczba_wierszy",String.valueOf(result.size()));

				for(int a=0;a<result.size();a++)
				{  
					dane.put("wyjazd_kraj"+a,result.get(a).getWyjazd_kraj());
					dane.put("wyjazd_miejscowosc"+a,result.get(a).getWyjazd_miejscowowsc());
					dane.put("wyjazd_data"+a,result.get(a).getWyjazd_data());
					dane.put("wyjazd_godzina"+a,result.get(a).getWyjazd_godzina());
					dane.put("przyjazd_kraj"+a,result.get(a).getPrzyjazd_kraj());
					dane.put("przyjazd_miejscowosc"+a,result.get(a).getPrzyjazd_miejscowowsc());
					dane.put("przyjazd_data"+a,result.get(a).getPrzyjazd_data());
					dane.put("przyjazd_godzina"+a,result.get(a).getPrzyjazd_godzina());
					dane.put("sr_trans"+a,result.get(a).getSr_trans());
					dane.put("km"+a,result.get(a).getKm());
					// The border-crossing fields are exposed under the shortened keys data_pg and
					// godzina_pg, for example data_pg0 for the first row.
					dane.put("data_pg"+a,result.get(a).getData_przekroczenia_granicy());
					dane.put("godzina_pg"+a,result.get(a).getGodzina_przekroczenia_granicy());
				}
			

			tx.commit();
		  
		  } 
		  
		  catch (HibernateException he) 
		   {
		    try {
		      if (tx != null && session.isOpen())
		        tx.rollback();

		      throw he;

		    } catch (HibernateException he1) {
		      log.error(he.getMessage(), he1);
		    }

		    // The rethrow above is caught immediately, so the caller sees only this empty map.
		    return new HashMap<String, String>();
		  } 
		  
		  finally
		   {
		    try {
		      HibernateUtil.closeSession();
		      if (session != null && session.isOpen())
		        session.close();
		    } catch (HibernateException he) {
		      log.error(he.getMessage(), he);
		    }
		  }

		// Reached only when the query and the commit succeeded.
		return dane;
	}
	
}
