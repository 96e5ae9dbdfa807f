/*
 * Runs the configured reactions when a document of a given document class is stored, either only
 * in the archive or inside a workflow process. For each event, the DocumentClassAction rows are
 * looked up by class id and event type. A switch on their handler type turns them into
 * DocumentEventHandler instances, and execute then runs these one after another against the same
 * DocumentData. Each public entry point has two forms: one joins a caller's WfActivityTransaction,
 * and the other opens its own transaction, commits when every handler returns and rolls back when
 * any step throws.
 */
package com.talrarex.util.documents;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.handlers.AddDocToProcess;
import com.talrarex.util.documents.handlers.CreateNewProcess;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.RewriteIdxFormDocToActivity;
import com.talrarex.util.documents.handlers.RewriteIdxFromActivityToDoc;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DocumentActions {

	private static Logger log = Logger.getLogger(DocumentActions.class);

	public static void executeNewDocInArchiveActions(final String sDocClassId, final DocumentUploadResult dur)
			throws Exception {

		InternalSharkTransactionManager tm = SharkTransactionInternalUtils.getInternalSharkTransactionManager();
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = tm.getTransaction(def);
		try {

			executeNewDocInArchiveActions(tm.getSharkTransaction(), sDocClassId, dur);
			// Reached only after the handler list was built and every handler returned without
			// throwing.
			tm.commit(status);

		} catch (Exception ex) {
			// Any failure, such as an unsupported handler type or a handler error, rolls back and
			// is rethrown unchanged, so the caller sees the original exception.
			tm.rollback(status);
			throw ex;
		}

	}
	
	/**
	 * Metoda wykonuje wszystkie akcje przypisane do danego rodzaju dokumentu dla eventu NEW_DOCUMENT_IN_ARCHIVE
	 * @param st
	 * @param sDocClassId
	 * @param dur
	 * @throws Exception
	 */
	public static void executeNewDocInArchiveActions(WfActivityTransaction st, String sDocClassId, DocumentUploadResult dur)
			throws Exception {
		
		// sDocClassId must be a decimal number: new Long throws NumberFormatException for text
		// such as "abc" or for null, before any handler is built.
		DocumentClassActionFinder dcas = FinderFactory.getDocumentClassActionFinder();
		// pobieram akcje przypisane do danego rodzaju dokumentu
		List<DocumentClassAction> actionTablesList = dcas.findByType(new Long(sDocClassId),
				DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
		// przygotowuje liste handlerow
		List<DocumentEventHandler> handlersList = getNewDocInArchiveHandlers(actionTablesList, dur);
		
		// The file id becomes a string here and is parsed back into a Long inside execute; with no
		// configured actions the list is empty and execute only loads the document data.
		execute(st, handlersList, sDocClassId, String.valueOf(dur.getFileId()), DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);	
	}
	
	public static void executeNewDocInProcessActions(final String sDocClassId, final DocumentUploadResult dur, String sProcessId, String sActivityId)
			throws Exception {

		InternalSharkTransactionManager tm = SharkTransactionInternalUtils.getInternalSharkTransactionManager();
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = tm.getTransaction(def);
		try {

			executeNewDocInProcessActions(tm.getSharkTransaction(), sDocClassId, dur, sProcessId, sActivityId);
			tm.commit(status);

		} catch (Exception ex) {
			tm.rollback(status);
			throw ex;
		}

	}
	/**
	 * Metoda wykonuje wszystkie akcje przypisane do danego rodzaju dokumentu dla event'u NEW_DOCUMENT_IN_PROCESS. Pierwszym handlerem z listy jest zawsze AddDocToProcess.
	 * @param st
	 * @param sDocClassId
	 * @param dur
	 * @param sProcessId
	 * @param sActivityId
	 * @throws Exception
	 */
	public static void executeNewDocInProcessActions(WfActivityTransaction st, String sDocClassId, DocumentUploadResult dur, String sProcessId, String sActivityId)
			throws Exception {
		DocumentClassActionFinder dcas= FinderFactory.getDocumentClassActionFinder();
		// pobieram akcje przypisane do danego rodzaju dokumentu
		List<DocumentClassAction> actionTablesList = dcas.findByType(new Long(sDocClassId),
				DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS);
		// Here the list is built directly, so that an AddDocToProcess for sProcessId sits ahead of
		// the configured handlers and runs before them in execute.
		List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();
		// w pierwszej kolejnosci dodajemy handler AddDocToProcess
		handlersList.add(new AddDocToProcess(sProcessId));
		// dodajemy wszystkie pozostale handlery
		handlersList.addAll(getNewDocInProcessActionHandlers(actionTablesList, sProcessId, sActivityId));
		
		execute(st, handlersList, sDocClassId, String.valueOf(dur.getFileId()), DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS);	
	}
	
	/**
	 * The document data is loaded once and shared by all handlers, each of which gets a new
	 * DocumentEvent wrapping it. Handlers run in list order, and an exception from one stops the
	 * loop, so later handlers do not run.
	 */
	public static void execute(WfActivityTransaction st, List<DocumentEventHandler> handlersList, String sDocClassId, String sFileId, DocumentEventTypes type) throws Exception
	{
		log.info("Wykonuje odpowiednie handlery");
		DocumentDataService dds = SpringContext.getBean(DocumentDataService.class);
		DocumentData dd = dds.getDocumentDataByFileId(new Long(sDocClassId), new Long(sFileId));
		// iterujemy po kolejnych handlerach
		for (DocumentEventHandler documentEventHandler : handlersList) {
			
			// Logs the concrete handler class, which for RUN_SCRIPT actions is the class loaded by
			// name.
			log.info(documentEventHandler.getClass().toString());
			
			documentEventHandler
					.handleEvent(st, new DocumentEvent(dd, type));
		}
	}
	
	/**
	 * Metoda zwraca liste handlerow dla eventu NEW_DOCUMENT_IN_ARCHIVE
	 * @param actionTablesList
	 * @param documentUploadResult
	 * @return
	 * @throws Exception
	 */
	public static List<DocumentEventHandler> getNewDocInArchiveHandlers(List<DocumentClassAction> actionTablesList, DocumentUploadResult documentUploadResult) throws Exception
	{
		List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();

		DocumentEventHandler handler;
		
		// Handlers are created in the order the finder returns the action rows, and that order
		// becomes the execution order.
		for (DocumentClassAction actionTable : actionTablesList) 
		{
			
			// wybranie odpowiedniego typu Handlera
			switch (actionTable.getHandlerType()) {

				case CREATE_NEW_PROCESS :
					handler = new CreateNewProcess(actionTable);
					break;
				// The archive event accepts ADD_DOC_TO_PROCESS built from the action row, while
				// the process event adds that handler itself and rejects this type through its
				// default branch.
				case ADD_DOC_TO_PROCESS :
					handler = new AddDocToProcess(actionTable);
					break;
				// The action row's value is a class name loaded through PlusClassLoader; the class
				// must implement DocumentEventHandler and expose a public constructor taking one
				// String.
				case RUN_SCRIPT :
					try
					{
						PlusClassLoader loader = new PlusClassLoader();
						Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) loader.forName(actionTable.getValue());
						Constructor<DocumentEventHandler> runScriptCnst = runScriptClass.getConstructor(String.class);
		
						// There is no process for the archive event, so the script's constructor
						// receives an empty string.
						handler = runScriptCnst.newInstance("");
					}
					catch (Exception e) 
					{
						log.error("Wystąpił błąd, skrypt nie zostanie wykonany",e);
						// A script that cannot be loaded or instantiated is only logged; continue
						// skips the add, so the other handlers still run without it.
						continue;
					}
					break;
				default :
					// Unlike a failing script, an unsupported handler type aborts the whole list,
					// so no handler for this event runs.
					throw new Exception("Nieobsługiwany typ handlera dla danego eventu!!");
			}
			handlersList.add(handler);
		}
		return handlersList;
	}
	
	/**
	 * Metoda pobiera liste handlerow eventow dla nowego dokumentu w procesie.
	 * @param actionTablesList Lista akcji
	 * @param sProcessId
	 * @param sActivityId domyslny identyfikator aktywnosci dla ktorej ma zostac zalaczony dokument
	 * @return
	 * @throws Exception
	 */
	public static List<DocumentEventHandler> getNewDocInProcessActionHandlers(List<DocumentClassAction> actionTablesList, String sProcessId, String sActivityId)
			throws Exception {
		List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();

		// tworzymy handler'y
		for (DocumentClassAction actionTable : actionTablesList) {
			DocumentEventHandler deh = null;

			// wybranie odpowiedniego typu Handlera
			switch (actionTable.getHandlerType()) {

				case CREATE_NEW_PROCESS :
					deh = new CreateNewProcess(actionTable);
					break;

				case RUN_SCRIPT :
					try
					{
						PlusClassLoader loader = new PlusClassLoader();
						Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) loader.forName(actionTable.getValue());
						Constructor<DocumentEventHandler> runScriptCnst = runScriptClass.getConstructor(String.class);
		
						// The script's String constructor receives the process id here, instead of
						// the empty string used for archive events.
						deh = runScriptCnst.newInstance(sProcessId);
					}
					catch (Exception e) 
					{
						log.error("Wystąpił błąd, skrypt nie zostanie wykonany",e);
						continue;
					}
					break;
				
				// Both index-copy handlers take the activity and process ids;
				// REWRITE_IDX_FROM_PROCESS_TO_DOC maps to the activity-to-document handler and the
				// reverse type to the document-to-activity one.
				case REWRITE_IDX_FROM_PROCESS_TO_DOC :
					deh = new RewriteIdxFromActivityToDoc(sActivityId, sProcessId, actionTable);
					break;

				case REWRITE_IDX_FROM_DOC_TO_PROCESS :
					deh = new RewriteIdxFormDocToActivity(sActivityId, sProcessId, actionTable);
					break;

				default :
					throw new Exception("Nieobsługiwany typ handlera dla danego eventu!!");
			}
			handlersList.add(deh);
		}
		return handlersList;
	}
}
