/*
 * Attaches the document carried by a DocumentEvent to one or more workflow processes. The target
 * process ids either come from the constructor or are looked up on the first handleEvent call, by
 * matching the document's index values against process indexes through the action's reverse
 * mapping. For each process, activities in the not-started and running open states are walked.
 * Each activity owned by that process attaches the document and, unless reading its
 * NEW_DOCUMENT_ACCEPT attribute throws BaseException, is accepted as the buffer user in
 * administrator mode. With includeClosed set, completed activities attach the document through the
 * closed-process call. The second handleEvent overload attaches to one given process object after
 * saving its variables.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa odpowiedzialna za dodawanie dokumentu do procesu.
 */
public class AddDocToProcess implements DocumentEventHandler {
	
	private static final Logger log = LoggerFactory.getLogger(AddDocToProcess.class);
	/**
	 * Lista PiD procesów do których ma zostać dodany dokument
	 */
	private List<String> procIds = null;
	/**
	 * Set only on the lookup path, so an instance built from a single process id never touches
	 * closed processes.
	 */
	private boolean includeClosed = false;
	/**
	 * Null when built from a process id; handleEvent reads it only while procIds is null, which
	 * that constructor rules out.
	 */
	private DocumentClassAction at;
	
	/**
	 * Konstruktor - używany w przypadku kiedy  PiD procesu jest znane
	 * @param processId - PiD procesu
	 */
	public AddDocToProcess(String processId) {
		// A non-null list here makes handleEvent skip the index lookup entirely.
		procIds = new ArrayList<>();
		procIds.add(processId);
	}

	/**
	 * Konstruktor dla obiektów DocumentClassAction
	 * @param at - obiekt dokumentclassaction
	 */
	public AddDocToProcess(DocumentClassAction at) {
		// procIds stays null, so the first handleEvent call runs the index lookup and keeps its
		// result in the field for later calls.
		this.at = at;
	}
	
	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception 
	{
		// If the lookup builds no query, procIds stays null and the lookup is tried again on the
		// next call.
		if(procIds == null){
			this.includeClosed = BooleanUtils.isTrue(at.getIncludeClosed());
			List<IndexData> documentContext = de.getDocument().getAlIndecies();
			// Keys are document index ids as strings, matching String.valueOf(index.getId())
			// below; values are the query keys on the process side.
			HashMap<String, String> mappingsDocToProc = CoreTools.getReverseMappingForAction(at.getValue2());
			HashMap<String, Object> queryHashMap = new HashMap<>();
			for(IndexData index : documentContext){
				String queryKey = mappingsDocToProc.get(String.valueOf(index.getId()));
				// An index with no mapping is skipped and does not restrict the search.
				if(StringUtils.isBlank(queryKey)){
					// nieokreślony indeks, zbyt mała dokładność wyszukiwania
					continue;
				}
				String queryValue = index.getValue();
				// A single mapped index with a blank value cancels the whole search: with A="123"
				// and mapped B="", the query is cleared, no lookup runs and nothing is attached.
				if(StringUtils.isBlank(queryValue)){
					// pusta wartość, nie ma co wyszukiwać
					queryHashMap.clear();
					break;
				}
				
				queryHashMap.put(queryKey, queryValue);
			}
			
			// An empty query is never sent, so an unrestricted search cannot match every process.
			if(queryHashMap.size() > 0){
				ProcessFinder pf = FinderFactory.getProcessFinder();
				procIds = pf.findProcessIdsByIndexes(at.getValue(), queryHashMap);
			}
		}
		
		// Null or empty ids (no match, or a cancelled query) end the call without attaching
		// anything.
		if(procIds != null && procIds.size() > 0){
			executeAddDocumentToOpenProcess(st, de.getDocument(), "open.not_running.not_started");
			executeAddDocumentToOpenProcess(st, de.getDocument(), "open.running");
			if(includeClosed){
				executeAddDocumentToClosedProcess(st, de.getDocument(), "closed.completed");
			}
		}
	}
	
	public void handleEvent(SharkTransaction sharkTransaction, DocumentEvent de, WfProcess process)
			throws Exception {
		// The process variables are written to the database before the document is attached.
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(
				sharkTransaction, process);
		CoreTools.SaveVariableValuesToDB(sharkTransaction, pack, process, null);
		
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument doc = ds.getDocument(Long.valueOf(de.getDocument().getLDocumentId()), Long.valueOf(de.getDocument().getLDocClassId()));
		
		String processId = process.key(sharkTransaction);
		// Same attach call as attachToOpenProcess, but without its blank-id check.
		ds.attachDocumentToProcess(doc, "admin", processId, null);
	}

	/**
	 * Wykonuje dodawanie dokumentu do procesu - dodaje do każdego z procesów dla święcej niż jeden
	 * @param documentData - dokument do dodania
	 * @param sActivityState - status by zadniu które obsłuży akcje
	 * 
	 * @throws Exception
	 */
	private void executeAddDocumentToOpenProcess(SharkTransaction sharkTransaction,
			DocumentData documentData, String sActivityState) throws Exception 
	{
		for(String processId : procIds){
			WfProcess process = SharkFunctions.getWfProcess(sharkTransaction, processId);
			
			WfActivityIterator wfActivityIterator = process.get_activities_in_state(sharkTransaction, sActivityState);
			// The iterator is read exactly how_many times with get_next_object.
			int iCnt = wfActivityIterator.how_many(sharkTransaction);
				
			log.info("Liczba zadan do podłączenia dokumentów: " + iCnt);
				
			for (int z = 0; z < iCnt; z++) 
			{
				WfActivity wfActivity = wfActivityIterator.get_next_object(sharkTransaction);
				// Keeps only activities whose container key equals this process's key; compareTo
				// returning 0 means the two key strings are equal.
				if (wfActivity.container(sharkTransaction).key(sharkTransaction).compareTo(process.key(sharkTransaction)) == 0) {
						
					log.info("Podłączanie do zadania: "+wfActivity.key(sharkTransaction));
					// Read before the attach and handed to WfActivityManager for the acceptance.
					Map<String, Object> mapProcessCotext = wfActivity.container(sharkTransaction).process_context(sharkTransaction);
					
					// Runs once per matching activity, so a process with two matching activities
					// gets the attach call twice.
					this.attachToOpenProcess(documentData, processId);
					
					try {
						AdminMisc admMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
						// The returned value is ignored; the call serves as a presence test, and a
						// BaseException skips acceptance while leaving the attach already done.
						admMisc.getActivitiesExtendedAttributeValue(sharkTransaction, process.key(sharkTransaction), wfActivity.key(sharkTransaction), "NEW_DOCUMENT_ACCEPT");
						// procedujemy zadanie
						try {
							String buforUsername = SystemProperties.getString(DefinedSystemParameter.BUFOR_USERNAME);
							WfActivityManager wfActMan = new WfActivityManager(
									wfActivity.key(sharkTransaction), 
									process.key(sharkTransaction), 
									buforUsername,
									null, 
									false, 
									mapProcessCotext);
							wfActMan.setAdministratorMode(true);
							wfActMan.acceptActivitySequentially(sharkTransaction);
						} catch (Throwable e) {
							// Anything thrown during acceptance is wrapped in a plain Exception,
							// which is not a BaseException, so it escapes the outer catch and
							// aborts the remaining activities and processes.
							throw new Exception(e);
						}
					} catch (BaseException be) {
						log.info("Brak atrybutu NEW_DOCUMENT_ACCEPT");
					}
				}
			}
		}
	}

	/**
	 * Wywołuje metode API dołączenia dokumentu do otwartego procesu
	 *
	 * @param documentData - dane dokumentu
	 * @param processId - PiD procesu
	 */
	private void attachToOpenProcess(DocumentData documentData, String processId) {
		log.info("Dołączanie dokumentu do otwartego procesu");
		Long docId = documentData.getLDocumentId();
		Long docClassId = documentData.getLDocClassId();
		

		log.info("DocId: {} DocClassId {} ProcessId {}",
				new Object[] {docId, docClassId, processId});   // NOSONAR
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument doc = ds.getDocument(docId, docClassId);
		// The document is fetched before this check, so a blank id still costs a lookup, then only
		// logs.
		if(StringUtils.isNotBlank(processId)) {
			ds.attachDocumentToProcess(doc, "admin", processId, null);
		}
		else {
			log.info("Brak processId. Nie podłączam dokumentu");
		}
	}
	
	private void executeAddDocumentToClosedProcess(SharkTransaction sharkTransaction,
			DocumentData documentData, String sActivityState) throws Exception 
	{
		for(String processId : procIds){
			WfProcess process = SharkFunctions.getWfProcess(sharkTransaction, processId);
			
			WfActivityIterator wfActivityIterator = process.get_activities_in_state(sharkTransaction, sActivityState);
			int iCnt = wfActivityIterator.how_many(sharkTransaction);
				
			log.info("Liczba zadan do podłączenia dokumentów: " + iCnt);
				
			for (int z = 0; z < iCnt; z++) 
			{
				WfActivity wfActivity = wfActivityIterator.get_next_object(sharkTransaction);
				// Same container filter as for open processes, but completed activities only get
				// the attach, with no acceptance step.
				if (wfActivity.container(sharkTransaction).key(sharkTransaction).compareTo(process.key(sharkTransaction)) == 0) {
						
					log.info("Podłączanie do zadania: "+wfActivity.key(sharkTransaction));
					this.attachToClosedProcess(documentData, processId);
				}
			}
		}
	}
	
	/**
	 * Wywołuje metode API dołączenia dokumentu do zamknietego procesu
	 *
	 * @param documentData - dane dokumentu
	 * @param processId - PiD procesu
	 */
	private void attachToClosedProcess(DocumentData documentData, String processId) {
		log.info("Dołączanie dokumentu do zamkniętego procesu");
		Long docId = documentData.getLDocumentId();
		Long docClassId = documentData.getLDocClassId();
		

		log.info("DocId: {} DocClassId {} ProcessId {}",
				new Object[] {docId, docClassId, processId});   // NOSONAR
		
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument doc = ds.getDocument(docId, docClassId);
		if(StringUtils.isNotBlank(processId)) {
			// Differs from the open-process attach only by the trailing true argument.
			ds.attachDocumentToProcess(doc, "admin", processId, null, true);
		} else {
			log.info("Brak processId. Nie podłączam dokumentu");
		}
	}
}
