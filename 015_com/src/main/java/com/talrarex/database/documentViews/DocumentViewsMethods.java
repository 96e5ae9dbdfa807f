/*
 * Stores and looks up document view definitions through Hibernate, and applies them to choose
 * which workflow documents to show. Every persistence method opens a session and runs its work in
 * one transaction. On a HibernateException it rolls back and rethrows, and a finally block closes
 * the session. getDocumentViewForCurrentTask returns the most specific views for a process, task
 * and user, which is the kind of list the two filtering methods take. Each of those filters
 * documents by allowed classes, a regex on the name, an order flag and a per-view maximum, and
 * skips documents already taken by an earlier view.
 */
package com.talrarex.database.documentViews;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;

/**
 * Holds only static methods and a shared logger, so it keeps no per-instance state between calls.
 */
public class DocumentViewsMethods {

	public static Logger log = Logger.getLogger(DocumentViewsMethods.class);
	
	public static long addDocumentView(String document_view_name,
			String document_view_desc,
			String proc_def_id,
			String task_def_id, 
			String user_id,
			Long doc_class_id,
			Boolean is_descending,
			Integer amount,
			String regex,
			DocumentViewDisplayLocation showOn) throws HibernateException{
		log.debug("************************* DocumentViewsMethods.addDocumentView ********************");
		
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();		
			DocumentViewsTable documentViewsTable = 
				new DocumentViewsTable(document_view_name, document_view_desc, proc_def_id, task_def_id, user_id, doc_class_id, is_descending, amount, regex, showOn);
			// The entity is created before the transaction starts because only the save needs to
			// be inside it.
			transaction = session.beginTransaction();
			session.save(documentViewsTable);
			transaction.commit();
			// Read after commit; save has already filled the generated id, and the Long is unboxed
			// into the primitive return value.
			long lId = documentViewsTable.getId();
		
			return lId;		
		} catch(HibernateException he) {	
			// The rollback is guarded so that a failure before beginTransaction, when transaction
			// is still null, does not cause a second exception; a rollback error is only logged so
			// that the original exception is the one rethrown.
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
	       throw he;
		} finally {	
			try {
				// HibernateUtil.closeSession runs first, and the explicit close covers a session
				// that is still open afterwards; errors here are logged rather than thrown so they
				// cannot replace the method's result or exception.
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {  
				log.error(he.getMessage(), he);
			}
		}	
	}
	
	
	
	/**
	 * Writes the state of the given view into the database with merge; the passed object itself is
	 * not attached to the session.
	 */
	public static void changeDocumentView(
			DocumentViewsTable documentViewsTable) throws HibernateException{
		log.debug("************************* DocumentViewsMethods.changeDocumentView ********************");
		
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();	
			transaction = session.beginTransaction();
			// merge copies the detached object's fields onto the row with the same id, so every
			// field, including null ones, overwrites the stored value.
			session.merge(documentViewsTable);
			transaction.commit();
		} catch(HibernateException he) {
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
	            throw he;
		} finally {	
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {  
				log.error(he.getMessage(), he);
			}
		}	
	}
	
	
	/**
	 * Loads every stored view with an unfiltered HQL query; an empty table gives an empty list.
	 */
	@SuppressWarnings({"unchecked" })
	public static List<DocumentViewsTable> getAllDocumentViews() 
		throws HibernateException {
		log.debug("************************* DocumentViewsMethods.getAllDocumentViews ********************");
		
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();		
			transaction = session.beginTransaction();
			
			List<DocumentViewsTable> result = session.createQuery(
					"from DocumentViewsTable").list();
			
			transaction.commit();

			return result;		
		} catch(HibernateException he) {	
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		} finally {	
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {  
				log.error(he.getMessage(), he);
			}
		}	
	}
	
	/**
	 * Returns the view with the given id, or null when no row has that id, as session.get does for
	 * a missing key.
	 */
	public static DocumentViewsTable getDocumentViewById(Long lId) throws HibernateException {
		log.debug("************************* DocumentViewsMethods.getDocumentViewById ********************");
		
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();		
			transaction = session.beginTransaction();
			
			DocumentViewsTable documentViewsTable = (DocumentViewsTable) session.get(DocumentViewsTable.class, lId);
			
			transaction.commit();

			return documentViewsTable;		
		} catch(HibernateException he) {	
			try {
				if (transaction != null && session.isOpen()) {
						transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		} finally {	
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {  
				log.error(he.getMessage(), he);
			}
		}	
	}
	
	/**
	 * Finds views whose non-null properties equal those of the template; properties left null in
	 * the template put no condition on the query.
	 */
	@SuppressWarnings({"unchecked" })
	public static List<DocumentViewsTable> getDocumentViewsByExample(DocumentViewsTable documentViewsTable) 
	throws HibernateException {
		log.debug("************************* DocumentViewsMethods.getDocumentViewsByExample ********************");
		
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();		
			transaction = session.beginTransaction();
			
			// Hibernate's Example ignores null properties and the id, so a template with only a
			// name set matches every view with that exact name.
			Example example = Example.create(documentViewsTable);
			Criteria criteria = session.createCriteria(DocumentViewsTable.class)
			 							.add(example);
			List<DocumentViewsTable> result =  criteria.list();
			
			transaction.commit();

			return result;		
		} catch(HibernateException he) {	
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
	        throw he;
		} finally {	
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {  
				log.error(he.getMessage(), he);
			}
		}	
	}
	
	
	/**
	 * Returns the views for a task by trying six templates from most to least specific and
	 * stopping at the first that finds rows. The order is: process, task and user; process and
	 * user; user only; process and task; process only; then views with none of the three set. For
	 * example, with no view for the task, a view set only for the process wins over a global one.
	 * A null argument is dropped by Example, so that field then matches any stored value in the
	 * tiers that use it.
	 */
	@SuppressWarnings({ "unchecked" })
	public static List<DocumentViewsTable> getDocumentViewForCurrentTask(String procDefId,
															String taskDefId,
															String userId) throws HibernateException {
		log.debug("************************* DocumentViewsMethods.getDocumentViewForCurrentTask ********************");
		
		List<DocumentViewsTable> documentViewsTableList = null;
		Criteria criteria = null;
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();		
			transaction = session.beginTransaction();
			
			// Only the three lookup keys are set, so the other properties, being null, do not
			// narrow any of the searches.
			DocumentViewsTable documentViewsTableExample = 
				new DocumentViewsTable(null, null, procDefId, taskDefId, userId, null, null, null, null, null);
			
			//szukamy widokow, ktore zostaly skonfigurowane tylko dla danego uzytkownika, procedury i aktywnosci (najbardziej szczegolowe przypadki)
			Example example = Example.create(documentViewsTableExample);
			// First tier: all three given keys must equal the stored values.
			criteria = session.createCriteria(DocumentViewsTable.class); 
			criteria = criteria.add(example);
			documentViewsTableList =  criteria.list();
			
			//jesli nie znaleziono, sprawdzamy widoki skonfigurowane tylko dla procedury i uzytkownika
			if(documentViewsTableList == null || documentViewsTableList.size() < 1) {
				//ustawiamy id aktywnosci na null i szukamy dalej po tym przykladzie
				documentViewsTableExample.setTask_def_id(null);
				example = Example.create(documentViewsTableExample);
				criteria = session.createCriteria(DocumentViewsTable.class);
				criteria = criteria.add(example);
				// Because a null in the template is ignored by Example rather than matched, each
				// dropped key needs an explicit condition that the stored column is null or empty;
				// without it a view for another task would also match here.
				criteria = criteria.add(Restrictions.or(Restrictions.isNull("task_def_id"),
														Restrictions.eq("task_def_id", "")));
				documentViewsTableList =  criteria.list();	
				
				//jesli dalej nie znaleziono, sprawdzamy widoki skonfigurowane tylko dla uzytkownika
				if(documentViewsTableList == null || documentViewsTableList.size() < 1) {
					//ustawiamy id procedury na null i szukamy dalej po tym przykladzie
					documentViewsTableExample.setProc_def_id(null);
					example = Example.create(documentViewsTableExample);
					criteria = session.createCriteria(DocumentViewsTable.class);
					criteria = criteria.add(example);
					criteria = criteria.add(Restrictions.or(Restrictions.isNull("task_def_id"),
															Restrictions.eq("task_def_id", "")));
					criteria = criteria.add(Restrictions.or(Restrictions.isNull("proc_def_id"),
															Restrictions.eq("proc_def_id", "")));
					documentViewsTableList =  criteria.list();
					
					//jesli dalej nie znaleziono, sprawdzamy widoki skonfigurowane tylko dla procedury i aktywnosci (mniej szczegolowo)
					if(documentViewsTableList == null || documentViewsTableList.size() < 1) {
						//ustawiamy id uzytkownika na null i szukamy dalej po tym przykladzie
						documentViewsTableExample.setProc_def_id(procDefId);
						documentViewsTableExample.setTask_def_id(taskDefId);
						documentViewsTableExample.setUser_id(null);
						example = Example.create(documentViewsTableExample);
						criteria = session.createCriteria(DocumentViewsTable.class);
						criteria = criteria.add(example);
						criteria = criteria.add(Restrictions.or(Restrictions.isNull("user_id"),
																Restrictions.eq("user_id", "")));
						documentViewsTableList =  criteria.list();
						
						//jesli dalej nie znaleziono, sprawdzamy widoki skonfigurowane tylko dla procedury
						if(documentViewsTableList == null || documentViewsTableList.size() < 1) {
							//ustawiamy id aktywnosci na null i szukamy dalej po tym przykladzie
							documentViewsTableExample.setTask_def_id(null);
							example = Example.create(documentViewsTableExample);
							criteria = session.createCriteria(DocumentViewsTable.class);
							criteria = criteria.add(example);
							criteria = criteria.add(Restrictions.or(Restrictions.isNull("user_id"),
																	Restrictions.eq("user_id", "")));
							criteria = criteria.add(Restrictions.or(Restrictions.isNull("task_def_id"),
																	Restrictions.eq("task_def_id", "")));
							documentViewsTableList =  criteria.list();
							
							//jesli dalej nie znaleziono, sprawdzamy widoki bez uzytkownika, procedury i aktywnosci (najbardziej ogolne przypadki)
							if(documentViewsTableList == null || documentViewsTableList.size() < 1) {
								//ustawiamy id procedury na null i szukamy dalej po tym przykladzie
								documentViewsTableExample.setProc_def_id(null);
								example = Example.create(documentViewsTableExample);
								criteria = session.createCriteria(DocumentViewsTable.class);
								criteria = criteria.add(example);
								criteria = criteria.add(Restrictions.or(Restrictions.isNull("user_id"),
																		Restrictions.eq("user_id", "")));
								criteria = criteria.add(Restrictions.or(Restrictions.isNull("task_def_id"),
																		Restrictions.eq("task_def_id", "")));
								criteria = criteria.add(Restrictions.or(Restrictions.isNull("proc_def_id"),
																		Restrictions.eq("proc_def_id", "")));
								documentViewsTableList =  criteria.list();
							}
						}
					}
				}
			}
			// Commits once after whichever tier returned rows; if no tier found any, the list from
			// the last query, an empty one, is returned.
			transaction.commit();

			return documentViewsTableList;		
		} catch(HibernateException he) {	
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
	        throw he;
		} finally {	
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {  
				log.error(he.getMessage(), he);
			}
		}	
	}
	
	
	
	/**
	 * Deletes the view with the given id inside one transaction; an id with no row commits without
	 * deleting anything.
	 */
	public static void deleteDocumentViewById(Long lId) throws HibernateException{
		log.debug("************************* DocumentViewsMethods.deleteDocumentViewById ********************");
		
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();			
			transaction = session.beginTransaction();
			
			DocumentViewsTable documentViewsTable = 
				(DocumentViewsTable) session.get(DocumentViewsTable.class, lId);
			
			if(documentViewsTable != null) {
				session.delete(documentViewsTable);
			}
			
			transaction.commit();		
		} catch(HibernateException he) {	
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
	       throw he;
		} finally {	
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {  
				log.error(he.getMessage(), he);
			}
		}	
	}
	
	
	/**
	 * 
	 * @param documentViewsTableList	- lista warunkow okreslajacych, ktore dokumenty maja byc wyswietlane
	 * @param activityDocuments	- lista dokumentow, ktore wystepuja w aktualnej aktywnosci
	 * @param fragment	- fragment interfejsu, dla ktorego pobierane sa dokumenty
	 */
	public static List<WfFile> getDocumentsForDocumentView(List<DocumentViewsTable> documentViewsTableList,
													  List<WfFile> activityDocuments, ActionUIFragment fragment) {
		// Walks the views in order and returns the documents each one allows, up to that view's
		// amount, from a copy of activityDocuments. Any exception, including a null amount or
		// is_descending being unboxed or a regex that does not compile, is logged and turns the
		// whole result into null rather than a partial list.
		log.debug("************************* DocumentViewsMethods.getDocumentIdsForDocumentView ********************");
		
		try {
			//lista przechowujaca wszystkie dokumenty ze wszystkich widokow do zwrocenia
			List<WfFile> resultList = new ArrayList<WfFile>();
			
			for(DocumentViewsTable documentViewsTable : documentViewsTableList) {
				//Pobieranie parametrow wybranego widoku
				Long nDocumentClassId = documentViewsTable.getDoc_class_id();
				Integer nAmount = documentViewsTable.getAmount();
				Boolean bDescending = documentViewsTable.getIs_descending();
				String sRegex = documentViewsTable.getRegex();
				
				// Allowed document class ids for this view; when it stays empty no class filter is
				// applied.
				Set<Long> matchedDocClassesSet = new HashSet<Long>();
				Pattern pattern = null;
				
				//szukanie nazw i id'ow klas dokumentow do klasy
				if (StringUtils.isNotBlank(sRegex)) {
					// The same pattern serves twice: here to select document classes and later to
					// test each file's name.
					pattern = Pattern.compile(sRegex);
					DocumentClassService dcs = ServiceFactory.getDocumentClassService();
					List<DocumentClass> docClassTableList = dcs.getAll();
					for (DocumentClass docClassTable : docClassTableList) {
						Long sDocClassId = docClassTable.getId();
						String sDocClassName = docClassTable.getName();
						Matcher matcher = pattern.matcher(sDocClassName);
						 // A class is allowed when the whole regex matches its name or, failing
						 // that, its id as text. For example, regex Invoice.* with classes 1 named
						 // Invoice and 2 named Contract gives the set {1}, and regex 2 gives {2}.
						 if (matcher.matches()) {
							matchedDocClassesSet.add(sDocClassId);
						 } else {
							 matcher = pattern.matcher(sDocClassId.toString());
							 if (matcher.matches()) {
								 matchedDocClassesSet.add(sDocClassId);
							 }
						 }
					}
				}
				
				//jesli widok jest skonfigurowany dla konkretnej klasy dokumentu-> tez taka klasa wchodzi do listy dopuszczalnych
				if(nDocumentClassId != null) {
					// Added after the regex step, so a doc_class_id of 5 with the set {1} gives
					// {1, 5}; a view with no regex and no class id keeps an empty set and accepts
					// every class.
					matchedDocClassesSet.add(nDocumentClassId);
				}
				
				// The copy keeps the caller's list unchanged by the reversal below.
				List<WfFile> viewDocuments = new ArrayList<WfFile>(activityDocuments);
				if(bDescending) {
					// Reverses a copy of the caller's list, before the amount cap is applied, so a
					// descending view takes the last documents first. Example: documents A,B,C,D
					// with amount 2 give D,C.
					Collections.reverse(viewDocuments);
				}
				
				//liczba dokumentow dodanych dla danego widoku
				int count = 0;
				//sprawdzanie kazdego dokumentu, czy pasuje do konfiguracji widoku
				for(WfFile file : viewDocuments) {
					// count grows only when a document is added, so documents rejected by the
					// filters do not use up the amount; an amount of 0 or less adds nothing for
					// this view.
					if(count >= nAmount) break;
						
					boolean bDocClassOK = true;
					boolean bFileNameRegexOK = true;
					
					//sprawdzenie nazwy dokumentu wg. wzorca
					if (pattern != null) {
						// The file name is tried first and the system file name is used only when
						// the file name is blank; matches() needs the whole name to fit the
						// pattern.
						String sMatcher = file.getFileName();
						if (StringUtils.isBlank(sMatcher)) {
							sMatcher = file.getSystemFileName();
						}
						Matcher matcher = pattern.matcher(sMatcher);
						bFileNameRegexOK = matcher.matches();
					}

					//sprawdzenie, czy klasa dokumentu zgadza sie z wymaganiami podanymi w konfiguracji
					
					Long docClassId = file.getDocumentClass().getId();
					
					// A file passes the class test when the set is empty or contains its class id.
					if(CollectionUtils.isNotEmpty(matchedDocClassesSet) 
					   && !matchedDocClassesSet.contains(docClassId)) {
						bDocClassOK = false;
					}
					
					//czy ten dokument nie dodano do listy wczesniej
					boolean alreadyExists = false;
					// Compares against everything added so far, including this view's own
					// additions, so a document listed by two views appears only once, in the
					// position of the first.
					for(WfFile addedfile: resultList){
						if(file.getId() == addedfile.getId()){
							alreadyExists = true;
							break;
						}
					}
					
					// A SHOW_ALL view passes for any fragment; otherwise FORM needs SHOW_FORM and
					// HISTORY needs SHOW_HISTORY. Any other fragment, or a null showOn, fails for
					// every document of the view.
					boolean showOnUiFragmentOK = documentViewsTable.getShowOn() == DocumentViewDisplayLocation.SHOW_ALL;
					if (!showOnUiFragmentOK) {
						if (fragment == ActionUIFragment.FORM) {
							showOnUiFragmentOK = documentViewsTable.getShowOn() == DocumentViewDisplayLocation.SHOW_FORM;
						} else if (fragment == ActionUIFragment.HISTORY) {
							showOnUiFragmentOK = documentViewsTable.getShowOn() == DocumentViewDisplayLocation.SHOW_HISTORY;
						}
					}
					// All four tests must hold; for example, with regex Invoice.* and the set {1},
					// a file named Invoice_7 of class 1 is added and one named Invoice_7 of class
					// 2 is not.
					if(bDocClassOK 
						&& bFileNameRegexOK 
						&& !alreadyExists 
						&& showOnUiFragmentOK) {
						resultList.add(file);
						count++;
					}
				}
				
				log.debug("Dodanie "+resultList.size()+" dokumentów z klasy "
						+ documentViewsTable.getDocument_view_name() + " do listy wyświetlanych w widoku.");
				
			}
			
			return resultList;				
			
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			// A null return tells the caller that the filtering failed, as distinct from an empty
			// list, which means no document matched.
			return null;
		} 
		
	}
	
	/**
	 * 
	 * @param documentViewsTableList	- lista warunkow okreslajacych, ktore dokumenty maja byc wyswietlane
	 * @param sAllFileIds	- lista identyfikatorow plikow do sprawdzenia
	 */
	public static List<Files> getDocumentIdsForDocumentView(List<DocumentViewsTable> documentViewsTableList,
													  String[] sAllFileIds) {
		// Same view filtering as getDocumentsForDocumentView, but over file ids given as strings,
		// with records loaded through FilesManager and the class checked against stored document
		// data. There is no display location test, and order and the amount are applied after
		// filtering. Any exception, such as a non-numeric id or a null amount, is logged and null
		// is returned.
		log.debug("************************* DocumentViewsMethods.getDocumentIdsForDocumentView ********************");
		
		try {
			
			//lista przechowujaca wszystkie dokumenty ze wszystkich widokow do zwrocenia
			List<Files> resultList = new ArrayList<Files>();
			
			//lista obiektow Files do zwrocenia dla danego widoku
			List<Files> alFiles = new ArrayList<Files>();
			
			// One manager serves every lookup across all views.
			FilesManager filesManager = new FilesManager();
			
			for(DocumentViewsTable documentViewsTable : documentViewsTableList) {
				
				//Pobieranie parametrow wybranego widoku
				Long nDocumentClassId = documentViewsTable.getDoc_class_id();
				Integer nAmount = documentViewsTable.getAmount();
				Boolean bDescending = documentViewsTable.getIs_descending();
				String sRegex = documentViewsTable.getRegex();
				
				// Reassigned for each view, so the list holds only this view's matches; a null
				// amount throws here and a negative one makes the ArrayList constructor throw.
				alFiles = new ArrayList<Files>(nAmount);
				
				// Class ids are kept as strings here because they are passed on as strings to
				// findNewestVersion and parsed back with Long.valueOf for the data service.
				Set<String> matchedDocClassesSet = new HashSet<String>();
				Pattern pattern = null;
				
				//szukanie nazw i id'ow klas dokumentow do klasy
				if (StringUtils.isNotBlank(sRegex)) {
					pattern = Pattern.compile(sRegex);
					DocumentClassService dcs = ServiceFactory.getDocumentClassService();
					List<DocumentClass> docClassTableList = dcs.getAll();
					for (DocumentClass docClassTable : docClassTableList) {
						String sDocClassId = String.valueOf(docClassTable.getId());
						String sDocClassName = docClassTable.getName();
						Matcher matcher = pattern.matcher(sDocClassName);
						 if (matcher.matches()) {
							matchedDocClassesSet.add(sDocClassId);
						 } else {
							 matcher = pattern.matcher(sDocClassId);
							 if (matcher.matches()) {
								 matchedDocClassesSet.add(sDocClassId);
							 }
						 }
					}
				}
				
				//jesli widok jest skonfigurowany dla konkretnej klasy dokumentu-> tez taka klasa wchodzi do listy dopuszczalnych
				if(nDocumentClassId != null) {
					// A view with a fixed class id gets that class added to any classes the regex
					// selected.
					matchedDocClassesSet.add(String.valueOf(nDocumentClassId));
				}
					
				//sprawdzanie kazdego dokumentu, czy pasuje do konfiguracji widoku
				for(String sFileId : sAllFileIds) {
					// Blank entries are skipped; a non-blank entry that is not a number makes
					// parseLong throw and ends the whole call with null.
					if (StringUtils.isNotBlank(sFileId)) {
						boolean bDocClassOK = true;
						boolean bFileNameRegexOK = true;
						
						// Ids with no stored file give null and are passed over without error.
						Files files = filesManager.GetFile(Long.valueOf(Long.parseLong(sFileId)));
						
						if(files != null) { //czy dokument istnieje
							
							//sprawdzenie nazwy dokumentu wg. wzorca
							if (pattern != null) {
								// The original name is tried first and the stored name only when
								// it is blank.
								String sMatcher = files.getOrg_name();
								if (StringUtils.isBlank(sMatcher)) {
									sMatcher = files.getName();
								}
								Matcher matcher = pattern.matcher(sMatcher);
								bFileNameRegexOK = matcher.matches();
							}

							//sprawdzenie, czy dokumentId i klasa dokumentu zgadza sie z wymaganiami podanymi w konfiguracji
							if(matchedDocClassesSet.size() > 0 ) {
								// Taken from the Spring context for each file that needs a class
								// check.
								DocumentDataService documentDataService = SpringContext.getBean(DocumentDataService.class);
								// The file passes when it has document data under any one of the
								// allowed classes. The newest-version lookup is tried only when
								// the data service finds nothing, and the loop stops at the first
								// class that matches. If no class matches, bDocClassOK holds the
								// result for the last class checked, which is false.
								for (String sMatchedDocClassId : matchedDocClassesSet) {
									FileVersionsManager fma = new FileVersionsManager();
									Long lFileId = new Long(sFileId);
									DocumentData documentData = documentDataService.getDocumentDataByFileId(
											Long.valueOf(sMatchedDocClassId), lFileId);
									if (documentData == null) {
										ExtendedDocumentData extDocData = fma.findNewestVersion(lFileId, "admin", sMatchedDocClassId);
										bDocClassOK = extDocData != null;
									} else {
										bDocClassOK = documentData != null;
									}
									if (bDocClassOK) {
										break;
									}
								}
							}
								
							//czy ten dokument nie dodano do wynikow wczesniej
							boolean alreadyExists = false;
							// Checks only the documents kept by earlier views, because this view's
							// matches reach resultList only after its loop ends.
							for(Files file: resultList){
								if(file.getId().equals(files.getId())){
									alreadyExists = true;
									break;
								}
							}
							
							if(bDocClassOK 
								&& bFileNameRegexOK 
								&& !alreadyExists) {
								alFiles.add(files);
							}
						}
					}
				}
				
				// Reversed after filtering and before the cap, so a descending view keeps the last
				// matches: matching ids 4, 7 and 9 with amount 2 give 9 and 7.
				if(bDescending) {
					Collections.reverse(alFiles);
				}
				
				//ograniczenie liczby dokumentow do maksymalnej dla widoku
				if(nAmount < alFiles.size()) {
					// subList is a view of alFiles, which addAll below copies into the result.
					alFiles = alFiles.subList(0, nAmount);
				}
				
				log.debug("Dodanie "+alFiles.size()+" dokumentów z klasy "
						+ documentViewsTable.getDocument_view_name() + " do listy wyświetlanych w widoku.");
				
				// Each view's documents follow those of the views before it, in the order of the
				// view list.
				resultList.addAll(alFiles);
			}
			
			return resultList;			
			
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} 
		
	}

}
