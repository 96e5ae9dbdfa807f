/*
 * Turns a template file plus caller-supplied data sources into a PDF, archives it in a document
 * class, records its index values and appends its file id to a workflow process's DocIds variable.
 * The three public Add methods resolve a template and the class by name and delegate to
 * MyAddDocumentFromXMLTemplate, which does the work inside one Shark transaction committed at its
 * end. With delDoc set, ids already in DocIds that belong to the class 'Dokumenty rozliczenia
 * delegacji' are deleted from the archive and dropped from the variable before the new id is
 * appended, using CheckDocumentsInClass and RemoveDocumentFromClass.
 */
package com.talrarex.gwt.delegacje.server;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.PlusReportGenerator.ReportParser;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class AddDocumentFromXML
{
	static Logger log = Logger.getLogger(AddDocumentFromXML.class);
	/**
	 * Looks up the 'Rozliczenie delegacji zagranicznej xml' template and the shared class; a
	 * missing one is logged and nothing is created, and any exception from the lookups or the
	 * build is logged rather than thrown.
	 */
	public static void AddDocumentFromXMLDelZagra(String processId, String activityId, HashMap<String, Map<String, Object>> dataSourcesMap, boolean delDoc)
	{		
		try{
			DBManagement dbm = new DBManagement();
			DocumentTemplateTable documentTemplate = dbm.getDocumentTemplateByName("Rozliczenie delegacji zagranicznej xml");
			if(documentTemplate == null)
			{
				log.error("documentTemplate 'Rozliczenie delegacji zagranicznej xml' = null");
			}
			else
			{
				DocClassTable docClass = dbm.getDocClassByName("Dokumenty rozliczenia delegacji");
				if(docClass == null)
				{
					log.error("DocClass 'Dokumenty rozliczenia delegacji' = null");
				}
				else
				{
					String DocClassId = docClass.getId().toString();
					String documentTemplateStr = documentTemplate.getId().toString();

					log.debug("processId: "+processId+", activityId: "+activityId+ ", DocClassId: "+DocClassId +"documentTemplateStr: "+documentTemplateStr);
					MyAddDocumentFromXMLTemplate(processId, activityId, DocClassId, documentTemplateStr,"OPIS", dataSourcesMap,"Rozliczenie delegacji zagranicznej.", delDoc);
					log.debug("Stworzono i podpieto dokument rozliczenia delegacji zagranicznej");					
				}
			}
		}	
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Same flow as AddDocumentFromXMLDelZagra, differing only in the template name and the
	 * description text passed on.
	 */
	public static void AddDocumentFromXMLDelKraj(String processId, String activityId, HashMap<String, Map<String, Object>> dataSourcesMap, boolean delDoc)
	{		
		try{
			DBManagement dbm = new DBManagement();
			DocumentTemplateTable documentTemplate = dbm.getDocumentTemplateByName("Rozliczenie delegacji krajowej xml");
			if(documentTemplate == null)
			{
				log.error("documentTemplate 'Rozliczenie delegacji krajowej xml' = null");
			}
			else
			{
				DocClassTable docClass = dbm.getDocClassByName("Dokumenty rozliczenia delegacji");
				if(docClass == null)
				{
					log.error("DocClass 'Dokumenty rozliczenia delegacji' = null");
				}
				else
				{
					String DocClassId = docClass.getId().toString();
					String documentTemplateStr = documentTemplate.getId().toString();

					log.debug("processId: "+processId+", activityId: "+activityId+ ", DocClassId: "+DocClassId +"documentTemplateStr: "+documentTemplateStr);
					MyAddDocumentFromXMLTemplate(processId, activityId, DocClassId, documentTemplateStr,"OPIS", dataSourcesMap,"Rozliczenie delegacji krajowej.", delDoc);
					log.debug("Stworzono i podpieto dokument rozliczenia delegacji krajowej");					
				}
			}
		}	
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Always passes delDoc as true, so older in-class documents listed in DocIds are removed. The
	 * class lookup runs outside the try, so a null class raises NullPointerException to the
	 * caller, while a null template fails inside the try and is only logged.
	 */
	public static void AddDocumentFromXMLEwidencjaPojazdu(String processId, String activityId, HashMap<String, Map<String, Object>> dataSourcesMap)
	{				
		//Przygotowanie danych
		DBManagement dbm = new DBManagement();
		DocumentTemplateTable documentTemplate = dbm.getDocumentTemplateByName("Szablon ewidencji pojazdu xml");
		String DocClassId = dbm.getDocClassByName("Dokumenty rozliczenia delegacji").getId().toString();
		//Wywolanie metody tworzacej dokument				
		try 
		{
			MyAddDocumentFromXMLTemplate(processId, activityId, DocClassId, documentTemplate.getId().toString(),"OPIS", dataSourcesMap,"Dokument ewidencji przebiegu pojazdu.", true);
			log.debug("Stworzono i podpieto dokument Ewidencji pojazdu");
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(),e);
		}
		
		
	}
	
	/**
	 * Steps run in order: read the template text, render it with the data sources, write a
	 * temporary PDF in the class directory, add it to the archive, save index values, optionally
	 * full-text index it, then update DocIds and commit. Exceptions inside the outer try are
	 * logged and rolled back here rather than rethrown.
	 */
	public static void MyAddDocumentFromXMLTemplate(String processId, String activityId, String sDocClassId, String sTemplateId, String sDescription,
    		Map<String, Map<String, Object>> dataSourcesMap, String OpisDokumentu, boolean delDoc) throws Exception{
    	
    	// Kept null until the transaction exists, so the catch below rolls back only a transaction
    	// that was created.
    	SharkTransaction t = null;
    	try{
    		log.trace("***************************MyAddDocumentFromXMLTemplate********************************");
		
			Date currentDate = new Date();
			t = Shark.getInstance().createTransaction();
			
			// Every double-quote character is removed from the configured credential values before
			// connecting.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ExecutionAdministration ea= Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(username, password, "KlientTestowy", null);
			String ValName[][]=Shark.getInstance().getAdminInterface().getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(t,processId, activityId);

			HashMap<String, String> hmVariable = new HashMap<String, String>();
			// Each row of the returned table is a name/value pair; a repeated name keeps its last
			// value.
			for (int j=0; j<ValName.length; j++)
			{
				 hmVariable.put(ValName[j][0], ValName[j][1]);
			}
			//pobieram procD//
			DBManagement dbManagement =new DBManagement();
    		WfProcess wfProcess = ea.getProcess(t, processId);
    		WfActivity wfActivity = ea.getActivity(t, processId, activityId);
    		// This context map is mutated below and written back both as the activity result and
    		// as the process context.
    		Map<String, Object> activityContextMap = wfActivity.container().process_context(t);
			String sProcName = wfProcess.manager().name();
	    	// The process definition id is what the synchronizeIndecies actions are matched
	    	// against further down.
	    	String sProcessDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessMgrProcDefId(t, sProcName);
						
			String[] sSets;
			String pdfSchema = hmVariable.get("PDF_SCHEMA");
			
			/*
    		 * Pobieranie elementu PDFSheme lub OCRSheme, HtmlSheme na podstawie sTemplateId
    		 */
			DocumentTemplateTable documentTemplate = dbManagement.getDocumentTemplate(sTemplateId);
			// An unknown template id ends the method before any file or archive work.
			if (documentTemplate==null) {
				log.error("Nie można pobrać definicji szablonu o id:" + sTemplateId);
				return;
			}
			String sPdfSchemePath = documentTemplate.getTemplatePath();			
			
			try {
				FileInputStream fis = new FileInputStream(sPdfSchemePath);
				BufferedInputStream bis = new BufferedInputStream(fis);
				BufferedReader d = new BufferedReader(new InputStreamReader(bis,"UTF8"));
				String sLine=null;
				d.toString();
				pdfSchema="";
				// Each line is trimmed and rejoined with a newline, so indentation is lost and the
				// text ends with a newline; an indented '<a>' line and a tab-indented '<b/>' line
				// become '<a>' and '<b/>', each newline-terminated. A missing or unreadable file
				// leaves an empty schema and processing continues.
				while ((sLine = d.readLine()) != null) 
				{
					sLine=sLine.trim();
					pdfSchema = pdfSchema + sLine+"\n";
				}
				fis.close();
			} // end of try
			catch (FileNotFoundException e) 
			{
				pdfSchema="";
				log.error(e.getMessage(),e);
			}
			catch (IOException e) 
			{
				pdfSchema="";
				log.error(e.getMessage(),e);
			}
			
			String sPdfSchemaRows[] = pdfSchema.split("\n");
			
			/*
    		 * Generowanie zbiru zrodel danych, korzystamy z parametrow przekazanych do procesu
    		 */
			ProcessData processData = new ProcessData();
			
			ReportParser reportParser = new ReportParser();
			// The returned bytes are written unchanged to the temporary PDF below.
			byte[] report = reportParser.parsePdfSchema(dataSourcesMap, pdfSchema);
			
			
			/*
	    	 * Generuj obrazek z zawartoscia dokumentu 
	    	 * 
	    	 */
			DocClassTable docClassTable = null;
			String docClassName = "";
			Long docClassId = null;
			String docClassDir = "";
			File tmpReport = null;
			
			// A null or blank class id, an unknown class, or a class without a directory each
			// throw into the outer catch, which rolls back.
			if (sDocClassId==null || sDocClassId.trim().compareToIgnoreCase("")==0)
			{
				throw new Exception("Nie udalo sie pobrac nazwy klasy dokumentow.");
			}
			docClassTable = DBManagement.getDocClass(sDocClassId);
			if (docClassTable==null){
				throw new Exception("Nie udalo sie pobrac informacji o klasie dokumentow: "+docClassName);
			}
			docClassId = docClassTable.getId();			
			docClassDir = Tools.GetFullDirPath(String.valueOf(docClassId));
			if (docClassDir==null || docClassDir.trim().compareToIgnoreCase("")==0){
				throw new Exception("Nie udalo sie pobrac sciezki katalogu klasy dokumentow o id: "+docClassId);
			}
			/*
	    	 * Tworz plik tymczasowy IMG*.pdf w katalogu klasy dokumentow
	    	 * UWAGA: docClassDir musi istniec!!
	    	 */
			File fDocClassDir = new File(docClassDir);
			// createTempFile puts a random part between IMG and .pdf, so repeated calls in one
			// directory do not collide; this path is later given to the full-text indexer.
			tmpReport = File.createTempFile("IMG", ".pdf", fDocClassDir);					
			java.nio.file.Files.write(tmpReport.toPath(), report);
			log.debug("Tymczasowa sciezka pliku raportu: "+tmpReport.getAbsolutePath());
    		
    		DocumentService documentService;
    		FinderFactory.getDocumentFinder();
    		documentService = ServiceFactory.getDocumentService();
    		WfDocument document = null;
    		String fullpath = tmpReport.getAbsolutePath();
    		String name = tmpReport.getName();
    		DocumentDefinition definition = new DocumentDefinition();
    		definition.setDocumentClassId(docClassId);
    		definition.setFileName(name);
    		definition.setDescription("");
    		
    		// load file content in form of InputStream
			File originalFile = new File(fullpath);

			// The stream is closed in the finally even when addDocument throws.
			InputStream in = new FileInputStream(originalFile);
    		definition.setInputStream(in);
    		

    		try {
    			document = documentService.addDocument(definition);
    		} finally {
    			in.close();
    		}
    		// The archive's file id, not the document id, is what goes into the fileID index and
    		// into DocIds.
    		WfFile file = document.getFile();
    		Long fileId = file.getId();
    		String lFileId = String.valueOf(file.getId());
    		
			/*
	    	 * Zapisz nowy rekord dla metadanych: hmDocClassIndecies
	    	 */

    		HashMap<String, Object>hmDocClassIndecies = new HashMap<String, Object>();	    	
    		//przypisuje nazwę tagu oraz Doc_id    		    			
    		hmDocClassIndecies.put("fileID", String.valueOf(lFileId));
    		DBManagement dBManagement = new DBManagement();
    
	    	/*
	    	 * Wartosci wskaznikow pobieraj bezposrednio z kontekstu, a mapowanie wywnioskuj na podstawie
	    	 * zawartosci akcji typu synchronizeIndecies
	    	 */
    		ArrayList<ActionTable> alActions = dBManagement.GetAllActions(docClassId.toString());
    		// With no actions the index map holds only fileID.
    		if (alActions==null || alActions.size()<=0) {
    		}else {
    			for (int k=0; k<alActions.size(); k++){
    				ActionTable actionTable = alActions.get(k);		
    				// An action applies only when its value equals this process definition id, its
    				// source is newDocument and its type is synchronizeIndecies.
    				if (actionTable.getActionValue().compareTo(sProcessDefId)==0 && 
    						actionTable.getActionSource().compareTo("newDocument")==0 &&
    						actionTable.getActionType().compareTo("synchronizeIndecies")==0){
    					String indeciesMappings = actionTable.getActionValue2();	    				
    					if (indeciesMappings==null || indeciesMappings.trim().compareToIgnoreCase("")==0){
    						continue;
    					}
    					// The mapping is index=contextVariable pairs joined by &; e.g.
    					// 'idx=VAR&bad&x=y=z' maps only idx to the context value of VAR, since
    					// 'bad' and 'x=y=z' do not split into two parts. A variable absent from
    					// the context is stored as null, and a pair named fileID replaces the file
    					// id entry.
    					sSets = indeciesMappings.split("&");
	    				for (int f=0; f<sSets.length; f++){
	    					String sSet[] = sSets[f].split("=");
	    					
	    					if (sSet.length!=2){
	    						continue;
	    					}	    					
	    					Object tmp = activityContextMap.get(sSet[1]);
		    				hmDocClassIndecies.put(sSet[0], tmp);
	    				}
	    			}
    			}
    		}
    		// Saves the collected index values as a record of the class and returns the document
    		// id used for logging and indexing.
    		long documentId = dBManagement.SaveIndeciesToDB(hmDocClassIndecies, docClassTable, fileId);
    		log.debug("Dokument: "+tmpReport.getAbsolutePath()+" zostal dodany do archiwum, id dokumentu: " + String.valueOf(documentId) );
	    	
	    	try{ 
	    		/*
	    		 * indeksowanie
	    		 */
	    		if (docClassTable.getDocClassIndex().compareTo("true")==0){
		    		/*
		    		 * Przeindeksuj plik
		    		 */
	    			IndexFiles.addFile(docClassTable.getDocClassIndexPath(), tmpReport.getAbsolutePath(), String.valueOf(lFileId), String.valueOf(documentId), docClassId.toString());
		    		// Advances the class's own sequence, e.g. ssequencer_indexedfiles_42 for class
		    		// 42; the returned value is not used here.
		    		DBManagement.getNextSequenceValue("ssequencer_indexedfiles_"+docClassId.toString());
	    	 	}
	    	}
	    	catch(Exception exc)

	    	{
	    		log.debug("Blad podczas indeksowania pliku.");
	    		log.error(exc.getMessage(),exc);
	    	}
	    	
	    	/*
	    	 * Po dodaniu dokumentu do archiwum nalezy
	    	 * dodac go do zmiennej DocIds
	    	 */
	    	try{
	    		// Without a DocIds variable the document stays archived but is not linked to the
	    		// process.
	    		Object obj = activityContextMap.get("DocIds");

				if(obj == null)
				{
					log.debug("Brak zmiennej DocIds, nie mozna podpiac dokumentu do procesu.");
				}  
				else{

					String VarValue = obj.toString();
					// Old ids are split on commas and partitioned before any deletion; in-class
					// ones are deleted and only the rest are kept. The new id is appended
					// afterwards, so it is never removed: DocIds 11,12,13 with 12 in the class and
					// new file 20 becomes 11,13,20.
					if(delDoc && !VarValue.equals(""))
					{
						String [] docIds = VarValue.split(",");
						ArrayList<String> keptIds = CheckDocumentsInClass("Dokumenty rozliczenia delegacji", docIds).get("DocNotInClass");
						
						RemoveDocumentFromClass("Dokumenty rozliczenia delegacji", docIds);
						StringBuilder kept = new StringBuilder();
						for (String keptId : keptIds) {
							if (kept.length() > 0) kept.append(",");
							kept.append(keptId);
						}
						VarValue = kept.toString();
						log.debug("Usunieto stare dokumenty delegacji");
					}
					// If nothing remains, the new id stands alone so the variable never starts
					// with a comma.
					if (VarValue.trim().compareToIgnoreCase("")==0){
						VarValue=String.valueOf(lFileId);
					}
					else{
						VarValue=VarValue+","+String.valueOf(lFileId);
					}
					activityContextMap.put("DocIds", VarValue);
		    		// The updated map is written to both the activity result and the process
		    		// context.
		    		wfActivity.set_result(t, activityContextMap);
					wfActivity.container().set_process_context(t, activityContextMap);
					
		    		ProcessService processService = ServiceFactory.getProcessService();
		    		Map<String, Object> ctx = processService.getProcessContext(processId);
		    		processService.setProcessContext(processId, ctx);
				}
	    	}
	    	catch(Exception exce){
	    		log.debug("Blad podczas podpinania dokumentu do procesu.");
	    		log.error(exce.getMessage(),exce);
	    	}
	    	
			// The commit, the unlocking of the process and the clearing of the transaction are
			// reached only when nothing throws before them; else the catch below rolls back,
			// unlocks and clears.
			t.commit();
			Shark.getInstance().unlockProcesses(t);
			SharkFunctions.ClearSharkTransaction(t);			
		}
    	catch(Exception exce){
    		log.debug("Blad podczas generowania dokumentu.");
    		log.error(exce.getMessage(),exce);
    		// t is null only when createTransaction itself failed, leaving nothing to undo.
    		if (t != null) {
    			try { t.rollback(); } catch (Exception rbe) { log.error(rbe.getMessage(), rbe); }
    			try {
    				Shark.getInstance().unlockProcesses(t);
    				SharkFunctions.ClearSharkTransaction(t);
    			} catch (Exception ce) { log.error(ce.getMessage(), ce); }
    		}
    	}    	
    	
    }
	
	/**
	 * Deletes from the archive every listed file id that belongs to the named class.
	 * CheckDocumentsInClass can throw NullPointerException before the try, which then reaches the
	 * caller; inside the try only NullPointerException is caught, so the first unresolved id stops
	 * the loop and earlier deletions stay.
	 */
	public static void RemoveDocumentFromClass(String className, String[] docIdsTab)
	{
		DBManagement dbm = new DBManagement();
		
		//Pobranie sprawdzonych dokumentow
		HashMap<String, ArrayList<String>> allDocIds = CheckDocumentsInClass(className, docIdsTab);
		ArrayList<String> docInClass = allDocIds.get("DocInClass");
		
		try
		{
			if(docInClass == null)
			{
				throw new NullPointerException();
			}
			
			if(!docInClass.isEmpty())
			{
				//Pobranie klasy dokumentow
				DocClassTable docClassTable = dbm.getDocClassByName(className);
				Long docClassId = docClassTable.getId();
				
				//Petla kasujaca pliki
				for(String docIdInClass : docInClass)
				{
					// Each id is resolved to its document within the class, and the document id,
					// not the file id, is passed to the delete.
					DocumentData documentData = DBManagement.GetDocumentByFileId(String.valueOf(docClassId), docIdInClass);
					if(documentData == null)
					{
						throw new NullPointerException();
					}
					
					Long documentId = documentData.getLDocumentId();
					if(documentId == null)
					{
						throw new NullPointerException();
					}
					
					dbm.DeleteDocumentFromArchive(null, String.valueOf(docClassId), String.valueOf(documentId));
				}
			}
		}
		catch(NullPointerException nullEx)
		{
			log.error(nullEx.getMessage(), nullEx);
		}
	}
	
	/**
	 * Splits file ids into those found in the named class and those not, under the keys DocInClass
	 * and DocNotInClass. Input order and duplicates are kept, and an empty array yields two empty
	 * lists. A missing class, checked first, or a null array throws NullPointerException.
	 */
	public static HashMap<String, ArrayList<String> > CheckDocumentsInClass(String className, String[] docIds)
	{
		//Inicjalizacja pomoxniczych zmiennych
		DBManagement dbm = new DBManagement();
		HashMap<String, ArrayList<String> > allDocuments = new HashMap<String, ArrayList<String> >();
		ArrayList<String> docInClass = new ArrayList<String>();
		ArrayList<String> docNotInClass = new ArrayList<String>();
		
		//Pobranie id klasy dokumentow
		DocClassTable docClass = dbm.getDocClassByName(className);
		if(docClass == null)
		{
			throw new NullPointerException();
		}
		
		String docClassId = docClass.getId().toString();
		
		if(docIds == null)
		{
			throw new NullPointerException();
		}
		
		//Sprawdzenie ile dokumentow znajduje sie w okreslonej klasie,
		//a ile nie.
		for(String docId : docIds)
		{
			/*
			Id processu nie jest potrzebne, bo szukamy dokumentow ze
			zdefiniowana klasa.
			*/
			DocumentData attachmentDoc = DBManagement.GetDocumentByFileId(docClassId, docId);
			// No document for this id in the class means it is counted as outside it.
			if(attachmentDoc == null)
			{
				//Dokument nie znajduje sie w klasie
				docNotInClass.add(docId);
			}
			else
			{
				docInClass.add(docId);
			}
		}
		
		allDocuments.put("DocInClass", docInClass);
		allDocuments.put("DocNotInClass", docNotInClass);
		
		return allDocuments;
	}
}
