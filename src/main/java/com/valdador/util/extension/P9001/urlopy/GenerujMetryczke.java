/*
 * Builds a PDF record sheet for a leave request process and files it. It loads the
 * wzorMetryczkiWUKoniecProcesu template and adds the current year and date to the process context
 * as temporary variables. It renders the PDF into the archive, looks the stored file up as a
 * WfDocument in the Wnioski urlopowe class, attaches it to the process as admin and fires the
 * class actions for changed process data. The temporary variables are then removed and the same
 * context map is returned; without the template, only an error is logged.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.util.extension.P9001.tools.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * GenerujMetryczke (generowanie metryczki) to 
 * setter dla wniosków
 */
@Setter(description = "Setter ustawia login oraz imie i nazwisko w polach z parametru ")
public class GenerujMetryczke implements VariablesSetter
{
    private static Logger log = Logger.getLogger(GenerujMetryczke.class);
	/*
	 * Metoda odpowiadająca za generowanie metryczki
	 */
	public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters) 
	{		
		// The map read here is modified in place and returned as the setter's result.
		Map<String, Object> mProcessMap = acceptanceActivityForm.getProcessContext();
		List<Boolean> lWhichTables = new ArrayList<Boolean>();
		List<Boolean> lWhichHeaders = new ArrayList<Boolean>();
		// One false entry each, handed to the renderer under whichTables and whichHeaders.
		lWhichHeaders.add(false);
		lWhichTables.add(false);
		DocumentTemplateService documentTemplateService = ServiceFactory.getDocumentTemplateService();
		//pobranie definicji szablonu
		DocumentTemplateTable dtt = documentTemplateService.getByName("wzorMetryczkiWUKoniecProcesu",new String[0]);
		if(dtt!=null)
		{
			//dodatkowe parametry można przekazać poprzez mapę
			String sProcessId = acceptanceActivityForm.getProcessId();
			String sActivityId = acceptanceActivityForm.getActivityId();
			Map<String, Object> mOptionalParameters = new HashMap<String, Object>();
			mOptionalParameters.put("whichTables", lWhichTables);
			mOptionalParameters.put("whichHeaders", lWhichHeaders);
			// Placeholders in the template are delimited by this marker on both sides.
			mOptionalParameters.put("variablesMarker", "@");
			//tutaj dodatkowo przykładowo dodam ustawiam zmienną '@biezacy_rok@'
			Calendar calendar = Calendar.getInstance();
			mProcessMap.put("biezacy_rok", Integer.toString(calendar.get(Calendar.YEAR)));
			try
			{
				// A formatting failure is ignored, so the document is still produced, only without
				// biezacy_dzien.
				mProcessMap.put("biezacy_dzien", Tools.convertDateFromDateToString(calendar.getTime()));
			}
			catch (Exception ex)
			{
				
			}
	        //generacja dokumentu PDF i zapisanie go jako załącznik w archiwum PW
			Long docId = PrepeareDoc.createPdfAndSaveInArchive(dtt.getTemplatePath(), "Wnioski urlopowe", mProcessMap, sProcessId, mOptionalParameters);
			DocumentService documentService = ServiceFactory.getDocumentService();
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
	        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
	        // Looked up by the same class name the PDF was saved under, so the file id and class
	        // id match.
	        DocumentClass documentClass = documentClassService.getDocumentClass("Wnioski urlopowe",new String[0]);
	        Long classId = documentClass.getId();
	        WfDocument wfDocument = documentFinder.findByFileId(docId, classId);
			// Attaches under the fixed admin user at the current activity of the process.
			documentService.attachDocumentToProcess(wfDocument, "admin", sProcessId, sActivityId);
			
			 // Uruchomienie akcji klas dokumentów
	        DocumentClassActionService documentClassActionService = ServiceFactory.getDocumentClassActionService();
	               documentClassActionService.executeProcessActions(
	                     wfDocument,
	                     DocumentEventTypes.CHANGE_PROCESS_DATA,
	                     sProcessId,
	                     sActivityId);
	        // Removes the two temporary keys so they do not stay in the returned context. If any
	        // call above throws, the method exits before this step and the keys remain.
	        mProcessMap.remove("biezacy_rok");
	        mProcessMap.remove("biezacy_dzien");
		}
		else
		{
			log.error("Szablon 'wzorMetryczkiWU' dla metryczki wniosków urlopowych nie został zdefiniowany ");
		}
		return mProcessMap;
	}
}
