/*
 * Stores, changes, loads and deletes document view definitions through Hibernate, and applies
 * those definitions to lists of files to choose which documents a view shows. Each persistence
 * method opens a session, runs one transaction, rolls back and rethrows on a HibernateException,
 * and releases the session in its finally block. getDocumentViewForCurrentTask picks the
 * definitions for a process, task and user by loosening the match one step at a time. Its result
 * is the input that getDocumentsForDocumentView or getDocumentIdsForDocumentView take. Those two
 * filter files by document class, regular expression, display location and a per-view amount.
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
 * Klasa udostepniajaca metody do dodawania, usuwania oraz pobierania
 * dokumentow dla widoku document view
 * 
 */

public class DocumentViewsMethods {
	
	/**
	 * Shared by every method here; each persistence method logs a banner line at info level, and
	 * failures are logged at error level.
	 */
	public static Logger log = Logger.getLogger(DocumentViewsMethods.class);
	
	/**
	 * Dodaje definicję do bazy danych
	 * 
	 * @param document_view_name nazwa widoku zdefiniowana przy pomocy ustawień w adminie
	 * @param document_view_desc opis
	 * @param proc_def_id definicja procesu, dla którego widok ma zostać wyświetlony, null - dla wszytskich procesów
	 * @param task_def_id definicja zadania, dla którego widok ma zostać wyświetlony, null - dla wszytskich zadań
	 * @param user_id uzytkownik, dla którego widok ma zostać wyświetlony, null - dla wszytskich uzytkowników
	 * @param doc_class_id definicja dokumentu, jaká powinna posiadać dodawana wersja pliku
	 * @param is_descending kolejność uwzględnienia,
	 * @param amount ilość dokumentów
	 * @param regex definicja dla wyrażenia regularnego
	 * @throws HibernateException 
	 */
	public static long addDocumentView(String document_view_name, String document_view_desc, String proc_def_id, 
			 String task_def_id,String user_id, Long doc_class_id, Boolean is_descending,
			 Integer amount, String regex, DocumentViewDisplayLocation showOn, Boolean displayByOffice365, Boolean displayByGoogleDocs) 
			 throws HibernateException{
		
		log.info("************************* DocumentViewsMethods.addDocumentView ********************");
	
		Session session = null;
		Transaction transaction = null;
		try {				
			// The session is fetched before the entity is built, so a failure here leaves
			// transaction null and the rollback guard below skips rollback.
			session = HibernateUtil.getSession();							
			
			// The new definition has no id yet; Hibernate assigns it during save, and the id is
			// read only after the commit succeeds.
			DocumentViewsTable documentViewsTable = new DocumentViewsTable(document_view_name, document_view_desc, 
																		   proc_def_id, task_def_id, 
																		   user_id, doc_class_id, 
																		   is_descending, amount,
																		   regex, showOn, displayByOffice365, displayByGoogleDocs);
			
			transaction = session.beginTransaction();					
			session.save(documentViewsTable);					
			
			transaction.commit();
			return documentViewsTable.getId();
			
		} catch (HibernateException he) {					
			// transaction is still null if getSession or beginTransaction failed, so rollback runs
			// only for a started transaction on an open session; a failed rollback is logged so
			// that the original exception is the one rethrown.
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();								
				}
			} catch (HibernateException he1) {						
				log.error(he.getMessage(), he1);
			}							
			throw he;
		}
	
		finally {
			try {
				// Runs on success and failure alike: the session is released through
				// HibernateUtil, and the session object is then closed directly if it is still
				// open.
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
	 * Same as the other addDocumentView but saves a definition the caller has already built, and
	 * logs no banner; the returned value is the id Hibernate assigned during save.
	 */
	public static long addDocumentView(DocumentViewsTable documentViewsTable)
	throws HibernateException{
		Session session = null;
		Transaction transaction = null;
		try{
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			session.save(documentViewsTable);
			transaction.commit();
			return documentViewsTable.getId();
		}
		catch(HibernateException hibernateException){
			try{

				if(transaction != null && session.isOpen()){

					transaction.rollback();

				}

			}

			catch(HibernateException hibernateException1){

				log.error(hibernateException.getMessage(), hibernateException1);
			}
			throw hibernateException;
		}
		finally{
			try{
				HibernateUtil.closeSession();
				if(session != null && session.isOpen()){
					session.close();
				}
			}
			catch(HibernateException hibernateException){
				log.error(hibernateException.getMessage(), hibernateException);
			}
		}
	}
	
	/**
	 * Zapisuje zmiany definicji w bazie danych
	 * 
	 * @param documentViewsTable zmieniona definicja
	 * @throws HibernateException 
	 */
	public static void changeDocumentView(DocumentViewsTable documentViewsTable) throws HibernateException{	
							
		log.info("************************* DocumentViewsMethods.changeDocumentView ********************");
		
		Session session = null;
		Transaction transaction = null;
		try {			
			session = HibernateUtil.getSession();								
			
			transaction = session.beginTransaction();										
			// merge copies the detached definition's state onto the row with the same id and does
			// not attach the passed object; a definition without a matching id is inserted
			// instead.
			session.merge(documentViewsTable);
			transaction.commit();									
					
		} catch (HibernateException he) {					
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();								
				}
			} catch (HibernateException he1) {						
				log.error(he.getMessage(), he1);
			}							
			throw he;
		}				
				
		finally {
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
	 * Odczytuje wszystkie wystepujace definicje
	 * 
	 * @return lista definicji
	 * @throws HibernateException 
	 */
	public static List<DocumentViewsTable> getAllDocumentViews() throws HibernateException{
				
		log.info("************************* DocumentViewsMethods.getAllDocumentViews ********************");
				
		Session session = null;
		Transaction transaction = null;
		try {				
			session = HibernateUtil.getSession();					
			transaction = session.beginTransaction();						
			// HQL with no where clause, so every stored definition is returned; the list is empty,
			// not null, when the table has no rows.
			List<DocumentViewsTable> result = session.createQuery("from DocumentViewsTable").list();											
			transaction.commit();
			return result;
			
		} catch (HibernateException he) {					
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();								
				}
			} catch (HibernateException he1) {						
				log.error(he.getMessage(), he1);
			}							
			throw he;
		}		
				
			
		finally {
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
	 * Odczytuje konkretną definicję dla podanego id
	 * 
	 * @return definicja
	 * @throws HibernateException
	 */
	public static DocumentViewsTable getDocumentViewById(Long lId) throws HibernateException{
							
		log.info("************************* DocumentViewsMethods.getDocumentViewById ********************");
				
		Session session = null;
		Transaction transaction = null;
		try {				
			session = HibernateUtil.getSession();												
			
			transaction = session.beginTransaction();						
			// Hibernate's get returns null when no row has this id, so callers must handle a null
			// result.
			DocumentViewsTable documentViewsTable = session.get(DocumentViewsTable.class, lId);											
			transaction.commit();
			return documentViewsTable;
					
		} catch (HibernateException he) {					
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();								
				}
			} catch (HibernateException he1) {						
				log.error(he.getMessage(), he1);
			}							
			throw he;
		}							
			
		finally {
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
	 * Zwraca liste definicji odpowiadajacych definicji przeslanej jako parametr
	 * 
	 * @param documentViewsTable definicja dokumentu
	 * @return lista definicji
	 * @throws HibernateException
	 */
	public static List<DocumentViewsTable> getDocumentViewsByExample(DocumentViewsTable documentViewsTable) throws HibernateException{
					
		log.info("************************* DocumentViewsMethods.getDocumentViewsByExample ********************");
				
		Session session = null;
		Transaction transaction = null;
		try {				
			session = HibernateUtil.getSession();										
			
			transaction = session.beginTransaction();						
			// Hibernate's Example ignores null properties by default, so only the fields set on
			// the passed definition take part in the match, each compared by equality; an all-null
			// example returns every row.
			Example example = Example.create(documentViewsTable);
			Criteria criteria = session.createCriteria(DocumentViewsTable.class).add(example);						
			List<DocumentViewsTable> result = criteria.list();											
			transaction.commit();
			return result;
			
		} catch (HibernateException he) {					
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();								
				}
			} catch (HibernateException he1) {						
				log.error(he.getMessage(), he1);
			}							
			throw he;
		}		
				
			
		finally {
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
	 * Zwraca definicję dokumentu dokładnie najlepiej dopasowaną do parametrów wywołania
	 * 
	 * @param procDefId definicja procesu
	 * @param taskDefId definicja zadania
	 * @param userId uzytkownik
	 * @return lista definicji
	 * @throws HibernateException
	 */
	public static List<DocumentViewsTable> getDocumentViewForCurrentTask(String procDefId, String taskDefId, String userId) throws HibernateException{
		
		log.info("************************* DocumentViewsMethods.getDocumentViewForCurrentTask ********************");
		
		List<DocumentViewsTable> documentViewsTableList = null;				
		Criteria criteria = null;
		Session session = null;
		Transaction transaction = null;
		try {				
			session = HibernateUtil.getSession();										
			
			transaction = session.beginTransaction();						
			// Only process, task and user are set, so the first query matches rows equal on those
			// three; a null argument is left out of the match and so allows any value in that
			// column.
			DocumentViewsTable documentViewsTableExample = new DocumentViewsTable(null, null, procDefId, taskDefId, userId, null, null, null, null, null, null, null);
			Example example = Example.create(documentViewsTableExample);
			criteria = session.createCriteria(DocumentViewsTable.class);						
			criteria = criteria.add(example);						
			documentViewsTableList = criteria.list();
			
			// Each fallback runs only if every earlier query found nothing, so the most specific
			// match wins. The order is: all three; then process and user with a generic task; then
			// user with generic process and task; then process and task with a generic user; then
			// process with generic user and task; then fully generic.
			if(documentViewsTableList == null || documentViewsTableList.size() < 1){
			
				documentViewsTableExample.setTask_def_id(null);			
				example = Example.create(documentViewsTableExample);
				criteria = session.createCriteria(DocumentViewsTable.class);						
				criteria = criteria.add(example);			
				// Setting task_def_id to null only removes it from the Example; this restriction
				// is what limits the rows to generic ones whose task column is null or an empty
				// string.
				criteria = criteria.add(Restrictions.or(Restrictions.isNull("task_def_id"), Restrictions.eq("task_def_id", "")));
				
				documentViewsTableList = criteria.list();
				
				if(documentViewsTableList == null || documentViewsTableList.size() < 1){
					
					// user_id is still in the example here, so this step finds views defined only
					// for the user, with no process or task given.
					documentViewsTableExample.setProc_def_id(null);			
					example = Example.create(documentViewsTableExample);
					criteria = session.createCriteria(DocumentViewsTable.class);						
					criteria = criteria.add(example);			
					criteria = criteria.add(Restrictions.or(Restrictions.isNull("task_def_id"), 
							Restrictions.eq("task_def_id", "")));
					criteria = criteria.add(Restrictions.or(Restrictions.isNull("proc_def_id"), 
							Restrictions.eq("proc_def_id", "")));
					
					documentViewsTableList = criteria.list();
					
					if(documentViewsTableList == null || documentViewsTableList.size() < 1){
										
						// Process and task are restored and the user is dropped, so this step
						// finds views for this exact process and task that apply to any user.
						documentViewsTableExample.setProc_def_id(procDefId);					
						documentViewsTableExample.setTask_def_id(taskDefId);					
						documentViewsTableExample.setUser_id(null);
						
						example = Example.create(documentViewsTableExample);
						criteria = session.createCriteria(DocumentViewsTable.class);						
						criteria = criteria.add(example);			
						criteria = criteria.add(Restrictions.or(Restrictions.isNull("user_id"), 
								Restrictions.eq("user_id", "")));
						
						documentViewsTableList = criteria.list();
						
						if(documentViewsTableList == null || documentViewsTableList.size() < 1){
							
							// Process is kept while task and user must be blank, for example a
							// view defined for process P that applies to all its tasks and users.
							documentViewsTableExample.setTask_def_id(null);					
							example = Example.create(documentViewsTableExample);
							criteria = session.createCriteria(DocumentViewsTable.class);						
							criteria = criteria.add(example);			
							criteria = criteria.add(Restrictions.or(Restrictions.isNull("user_id"), 
									Restrictions.eq("user_id", "")));
							criteria = criteria.add(Restrictions.or(Restrictions.isNull("task_def_id"), 
									Restrictions.eq("task_def_id", "")));
							
							documentViewsTableList = criteria.list();					
							if(documentViewsTableList == null || documentViewsTableList.size() < 1){					
								
								// Last fallback: every one of the three columns must be null or
								// empty, which selects views that apply everywhere.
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
								
								documentViewsTableList = criteria.list();
							}						
						}
					}
				}			
			}
			
			// Returns the list from the last query that ran, which is empty if even the fully
			// generic step found nothing.
			transaction.commit();
			return documentViewsTableList;
			
		} catch (HibernateException he) {					
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();								
				}
			} catch (HibernateException he1) {						
				log.error(he.getMessage(), he1);
			}							
			throw he;
		}				
				
			
		finally {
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
	 * Usuwa definicję dla podanego id
	 * @param lId
	 * @throws HibernateException
	 */
	public static void deleteDocumentViewById(Long lId) throws HibernateException{
				
		log.info("************************* DocumentViewsMethods.deleteDocumentViewById ********************");
		
		Session session = null;
		Transaction transaction = null;
		try {				
			session = HibernateUtil.getSession();										
			
			transaction = session.beginTransaction();						
			DocumentViewsTable documentViewsTable = session.get(DocumentViewsTable.class, lId);
			
			// A missing id is not an error: nothing is deleted and the empty transaction is still
			// committed.
			if(documentViewsTable != null){
				session.delete(documentViewsTable);
			}
						
			transaction.commit();						
			
		} catch (HibernateException he) {					
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();								
				}
			} catch (HibernateException he1) {						
				log.error(he.getMessage(), he1);
			}							
			throw he;
		}				
				
			
		finally {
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
	 * Builds the files shown for the given views from the activity's files. Views are handled in
	 * list order, and a file picked by one view is not added again by a later one. Each result
	 * carries that view's Office 365 and Google Docs flags and whether the view names a user. Any
	 * exception is logged and turns the whole result into null.
	 */
	public static List<WfFileWithDocumentViewInfo> getDocumentsForDocumentView(List<DocumentViewsTable> documentViewsTableList,
			List<WfFile> activityDocuments, ActionUIFragment fragment){
		log.info("************************* DocumentViewsMethods.getDocumentIdsForDocumentView ********************");
		Long nDocumentClassId;
		Pattern pattern = null;
		List<WfFileWithDocumentViewInfo> resultList;
		Integer nAmount;
		Boolean bDescending;
		String sRegex;
		List<DocumentClass> docClassTableList;
		Matcher matcher;
		Set<Long> matchedDocClassesSet;
		DocumentClassService dcs;
		String sMatcher;
		boolean bDocClassOK, bFileNameRegexOK, showOnUiFragmentOK, alreadyExists, itsDocumentViewDefinedForUser;
		
		try{
			resultList = new ArrayList<WfFileWithDocumentViewInfo>();
			
			/* Dla kazdego widoku: */
			for(DocumentViewsTable documentViewsTable : documentViewsTableList){
				nDocumentClassId = documentViewsTable.getDoc_class_id();
				nAmount = documentViewsTable.getAmount();
				bDescending = documentViewsTable.getIs_descending();
				sRegex = documentViewsTable.getRegex();
				matchedDocClassesSet = new HashSet<Long>();
				pattern = null;
				// A non-blank regex has two roles. It selects document classes whose name or
				// numeric id fully matches it, and it filters files by name. For example, with
				// regex Invoice.* and a class named Invoice with id 7, the class set becomes {7}.
				if(StringUtils.isNotBlank(sRegex))
				{
					pattern = Pattern.compile(sRegex);
					
					dcs = ServiceFactory.getDocumentClassService();
					docClassTableList = dcs.getAll();
					for(DocumentClass docClassTable : docClassTableList)
					{
						Long nDocClassId = docClassTable.getId();
						String sDocClassName = docClassTable.getName();
						// matches() needs the whole name to match, not a substring; the id is
						// tried only when the name fails, and either adds the class once.
						matcher = pattern.matcher(sDocClassName);
						if(matcher.matches()){
							matchedDocClassesSet.add(nDocClassId);
							continue;
						}
						matcher = pattern.matcher(nDocClassId.toString());
						if(matcher.matches()){
							matchedDocClassesSet.add(nDocClassId);
						}
					}
				}
				// The view's own document class joins any regex matches, so the set is the union
				// of both and stays empty only when neither is given.
				if(nDocumentClassId != null){
					matchedDocClassesSet.add(nDocumentClassId);
				}
				// Reverses a copy, so neither the caller's list nor a later view sees this order.
				List<WfFile> viewDocuments = new ArrayList<WfFile>(activityDocuments);
				// is_descending is unboxed here, so a null value throws and the catch below makes
				// the method return null; the same holds for a null amount at the count check.
				if(bDescending){
					Collections.reverse(viewDocuments);				
				}
				
				int count = 0;
				for(WfFile file : viewDocuments){
					// count grows only for files actually added by this view, so amount caps how
					// many files each view contributes, not how many it inspects. With files
					// A,B,C,D all passing, amount 2 and descending order, the view adds D and C.
					if(count >= nAmount){
						break;
					}
					bDocClassOK = true;
					bFileNameRegexOK = true;
					
					if(pattern != null){
						// The regex is tested against the display file name, or the system file
						// name when that is blank, again as a full match.
						sMatcher = file.getFileName();	
						if(StringUtils.isBlank(sMatcher))
						{
							sMatcher = file.getSystemFileName();
						}
						matcher = pattern.matcher(sMatcher);
						bFileNameRegexOK = matcher.matches();
					}
					
					Long docClassId = file.getDocumentClass().getId();
					// An empty class set means the view places no class restriction, so any class
					// passes.
					if(CollectionUtils.isNotEmpty(matchedDocClassesSet) && !matchedDocClassesSet.contains(docClassId))
					{
						bDocClassOK = false;
					}
					

					alreadyExists = false;
					// Checks against every file added so far, by this view or an earlier one,
					// comparing ids.
					for(WfFileWithDocumentViewInfo addedfile : resultList){
						if(file.getId() == addedfile.getWfFile().getId()){
							alreadyExists = true;
							break;
						}
					}
					
					/* Sprawdzam czy widok ma byc wyswietlony na konkretnej zakladce */
					showOnUiFragmentOK = ((documentViewsTable.getShowOn() == DocumentViewDisplayLocation.SHOW_ALL));
					
					/* ..musimy sprawdzic czy nie jest ustawione na 'ALL', bo wtedy musi byc wyswietlone */
					if(showOnUiFragmentOK == false)
					{
						/* Jesli przeslany jest fragment, dla ktorego widok ma zostac wyswietlony, to ..*/
						if(fragment == ActionUIFragment.FORM)
						{
							// A view set to a specific location passes only when the requested
							// fragment is that same location; any other fragment, including null,
							// leaves a non-ALL view hidden.
							showOnUiFragmentOK = (documentViewsTable.getShowOn() == DocumentViewDisplayLocation.SHOW_FORM);
						}
						else if(fragment == ActionUIFragment.HISTORY)
						{
							showOnUiFragmentOK = (documentViewsTable.getShowOn() == DocumentViewDisplayLocation.SHOW_HISTORY);
						}
					}
					
					
							
					
					// All four checks must pass before the file is added and counted; a file
					// rejected here does not use up the view's amount.
					if(bDocClassOK && bFileNameRegexOK && !alreadyExists && showOnUiFragmentOK){
						// Sprawdzam czy DocumentView jest dla danego usera
						itsDocumentViewDefinedForUser = false;
						// The flag is true whenever the view's user_id is non-blank, whatever user
						// it names.
						if(StringUtils.isNotBlank(documentViewsTable.getUser_id())){
							itsDocumentViewDefinedForUser = true;
						}
						WfFileWithDocumentViewInfo fileWithDocumentViewInfo = new WfFileWithDocumentViewInfo(file, documentViewsTable.getDisplayByOffice365(), documentViewsTable.getDisplayByGoogleDocs(), itsDocumentViewDefinedForUser);
						resultList.add(fileWithDocumentViewInfo);
						count++;
					}
				}
				
				// resultList.size() is the running total over all views handled so far, not only
				// this view's additions.
				log.info("Dodanie "+resultList.size()+" dokumentów z klasy "+documentViewsTable.getDocument_view_name()
						+" do listy wyświetlanych w widoku.");	
			}
			return resultList;
		}
		catch(Exception e)
		{
			// Any failure, including a bad regex from Pattern.compile, is logged and ends with
			// null instead of a partial list.
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Resolves each id string to a stored file and keeps those that fit each view's class set and
	 * file name regex. The kept files are then ordered and cut to the view's amount. Views are
	 * appended in list order. Any exception, for example a non-numeric id, is logged and the
	 * method returns null.
	 */
	public static List<Files> getDocumentIdsForDocumentView(List<DocumentViewsTable> documentViewsTableList, String[] sAllFileIds){
		log.info("************************* DocumentViewsMethods.getDocumentIdsForDocumentView ********************");
		Long nDocumentClassId;					
		Pattern pattern;	
		List<Files> resultList;
		List<Files> alFiles;
		FilesManager filesManager;
		Integer nAmount;
		Boolean bDescending;
		String sRegex;			
		List<DocumentClass> docClassTableList;
		Matcher matcher;
		Set<String> matchedDocClassesSet;
		DocumentClassService dcs;
		String sMatcher;
		FileVersionsManager fma;
		ExtendedDocumentData extDocData;
		DocumentData documentData;
		Long lFileId;
		DocumentDataService documentDataService;		
		boolean bDocClassOK, bFileNameRegexOK, alreadyExists;
		
		try{		

			resultList = new ArrayList<Files>();		
			alFiles = null;		
			filesManager = new FilesManager();		
			
					
			/* Dla kazdego widoku: */		
			for(DocumentViewsTable documentViewsTable : documentViewsTableList){
				nDocumentClassId = documentViewsTable.getDoc_class_id();	
				nAmount = documentViewsTable.getAmount();			
				bDescending = documentViewsTable.getIs_descending();			
				sRegex = documentViewsTable.getRegex();			
				// The amount is used as the initial capacity, so a negative amount throws here and
				// a null one throws on unboxing; both end in the null result from the catch.
				alFiles = new ArrayList<Files>(nAmount);				
				matchedDocClassesSet = new HashSet<String>();
				pattern = null;						
				if(StringUtils.isNotBlank(sRegex))
				{
	
					pattern = Pattern.compile(sRegex);	
						
					dcs = ServiceFactory.getDocumentClassService();
					docClassTableList = dcs.getAll();
					for(DocumentClass docClassTable : docClassTableList)
					{
						// Class ids are held as strings in this method because they are later
						// turned back into Long for the document data lookup.
						String sDocClassId = String.valueOf(docClassTable.getId());
						String sDocClassName = docClassTable.getName();
						matcher = pattern.matcher(sDocClassName);						
						if(matcher.matches()){

							matchedDocClassesSet.add(sDocClassId);

							continue;

						}
						

						matcher = pattern.matcher(sDocClassId);						

						if(matcher.matches()){					

							matchedDocClassesSet.add(sDocClassId);					

						}	
					}		
	
				}				
					
				if(nDocumentClassId != null){			
						
						
					matchedDocClassesSet.add(String.valueOf(nDocumentClassId));				
							
				}				
				// Blank ids are skipped; the others are read in array order, and that order
				// decides which files survive the amount cut.
				for(String sFileId : sAllFileIds){	
							
						
					if(StringUtils.isNotBlank(sFileId)){					
						
						bDocClassOK = true;					
						bFileNameRegexOK = true;	
						
						
						// Long.parseLong throws on a non-numeric id, which aborts the whole call;
						// an id with no stored file is skipped.
						Files files = filesManager.GetFile(Long.parseLong(sFileId));												
						if(files != null){					
							
							if(pattern != null){					
								// Uses the original name, or the stored name when the original is
								// blank, and requires a full regex match.
								sMatcher = files.getOrg_name();
								if(StringUtils.isBlank(sMatcher))
								{
									sMatcher = files.getName();	
								}
								matcher = pattern.matcher(sMatcher);							
								bFileNameRegexOK = matcher.matches();					
							}							

	
							// With no class restriction bDocClassOK stays true; otherwise the file
							// must belong to at least one class in the set.
							if(matchedDocClassesSet.size() > 0){
								documentDataService = SpringContext.getBean(DocumentDataService.class);
								for(String sMatchedDocClassId : matchedDocClassesSet){	
										
									fma = new FileVersionsManager();	
									lFileId = new Long(sFileId);										
									// Looks for document data of this class on the file first;
									// when there is none, the newest file version of that class is
									// searched under the admin user.
									documentData = documentDataService.getDocumentDataByFileId(Long.valueOf(sMatchedDocClassId), lFileId);								
									if(documentData == null){										
										extDocData = fma.findNewestVersion(lFileId,"admin", sMatchedDocClassId);							
										bDocClassOK = (extDocData != null);			
										
									}							
									else{			
										
										bDocClassOK = (documentData != null);			
										
									}							
									// Stops at the first class that the file fits, so the
									// remaining classes are not looked up.
									if(bDocClassOK){		
										break;
										
									}
								}						
							}										

	
							alreadyExists = false;					
							// Compared only with files committed by earlier views; files collected
							// by this view are in alFiles and not yet in resultList.
							for(Files file : resultList){						
								if(file.getId().equals(files.getId())){					
									alreadyExists = true;					
									break;					
								}					
							}							
							if(bDocClassOK && bFileNameRegexOK && !alreadyExists){					
								alFiles.add(files);					
							}					
						}					
					}				
				}				

	
				// Filtering happens first, then reversing, then truncation, so descending keeps
				// the last matches. For ids 1,2,3,4 all passing with amount 2, ascending yields
				// 1,2 and descending yields 4,3.
				if(bDescending){					
					Collections.reverse(alFiles);					
				}				
					
				if(nAmount < alFiles.size()){					
					// subList is a view of alFiles, but its elements are copied into resultList by
					// the addAll below.
					alFiles = alFiles.subList(0, (int)nAmount);					
				}				
					
				log.info("Dodanie "+alFiles.size()+" dokumentów z klasy "+documentViewsTable.getDocument_view_name()	
						+" do listy wyświetlanych w widoku.");					
					
				resultList.addAll(alFiles);				
								
			}				
					
			return resultList;					
		}
		catch(Exception e)
		{
			// The exception is logged with its stack trace, and callers get null rather than the
			// files gathered before the failure.
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
