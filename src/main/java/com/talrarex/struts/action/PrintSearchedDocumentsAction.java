/*
 * Sends one PDF that merges every document matching the user's current document search. It uses
 * the search form stored in the session under searchBeanDocClass if present, otherwise the
 * submitted form, along with the sort column and sort order kept in the session. From these it
 * builds a DocumentSearch and adds ordering by index id, file date and version. It then collects
 * the file ids in result order and lets DocsMerger write the merged document straight to the
 * response. It returns null because the response has already been written.
 */
package com.talrarex.struts.action;

import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.DocsMerger.DocsMerger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class PrintSearchedDocumentsAction extends Action {

	public static Logger log = Logger.getLogger(PrintSearchedDocumentsAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.debug("******************************PrintSearchedDocumentsAction********************");
		
		// a) sprawdza sesje uzytkownika
		HttpSession session = request.getSession(false);
		// Unlike the other actions, a missing session leads to the welcome forward rather than
		// disconnect.
		if ((session == null) || (session.getAttribute("username") == null)) {
			return mapping.findForward("welcome");
		}
		
		// pobierz nazwę użytkownika z sesji
		String sUserName = (String) session.getAttribute("username");
		
		// d) pobiera dane z formularza
		DynaActionForm searchVariableForm = (DynaActionForm)form;	
		// The search saved in the session takes precedence over the submitted form, so the PDF
		// matches the last search that was run.
		DynaActionForm searchVariableForm1 = (DynaActionForm) session.getAttribute("searchBeanDocClass");
		if( searchVariableForm1 != null )
			searchVariableForm = searchVariableForm1;
		
		// Pobierz parametry sortowania
		int iSortColumnNr = session.getAttribute("searchDocClassSortColumn") != null ? 
			(Integer)session.getAttribute("searchDocClassSortColumn") : 0;
		int iSortOrderType = session.getAttribute("searchDocClassSortOrder") != null ? 
			(Integer)session.getAttribute("searchDocClassSortOrder") : 0;
		
		log.debug("iSortOrderType" + iSortOrderType + ", iSortColumnNr" + iSortColumnNr);
		
		// Wygeneruj zapytanie do bazy danych pobierające dokumenty do conwersji
		List<String[]> additionalCols = new ArrayList<String[]>();
		DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(searchVariableForm,
				sUserName, 
				0L, 
				iSortOrderType, 
				iSortColumnNr, 
				0, 0,
				false,
				additionalCols);
		
		// Dodaj sortowanie po identyfikatorze, dacie dodania i wersji dokumentu
		documentSearch.addOrder(0, String.format("%s.id", documentSearch.getIndexesTableName()));
		documentSearch.addOrder(0, "pm_files.file_date");
		documentSearch.addOrder(0, "pm_file_versions.version");
		
		List<ExtendedDocumentData> documentList = documentSearch.list();
		
		// Przy domyślnych parametrach sortowania sortuj po wersji dokumentu
		if( iSortOrderType == 0 && iSortColumnNr == 0 )
		{
			Collections.sort(documentList, new Comparator<ExtendedDocumentData>() {

				@Override
				public int compare(ExtendedDocumentData o1,
						ExtendedDocumentData o2) {
					return o1.getFileVersions().getVersion().compareTo(o2.getFileVersions().getVersion());
				}
			});
		}
		
		List<Long> filesToConvert = new ArrayList<Long>();
		
		for(ExtendedDocumentData document : documentList) {
			// The order of this list is the order in which DocsMerger receives the files.
			filesToConvert.add(document.getLFileId());
		}
		
		try {
			// The headers are set before any bytes are written, so that they take effect.
			response.setContentType("application/pdf");
			response.setHeader("Content-Disposition", "attachment; filename=\"Documents.pdf\"");
			DocsMerger.merge(filesToConvert, response.getOutputStream());
		} catch (IOException e) {
			log.error("Wystąpił błąd podczas łączenia dokumentów", e);
			// Once bytes have been sent, the response can no longer be changed, so the error is
			// only logged. Otherwise reset drops the PDF headers and the buffer before the 500
			// status is sent.
			if (!response.isCommitted()) {
				try {
					response.reset();
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException e1) {
					log.error("Nie można wysłać informacji o błędzie", e1);
				}
			}
		}
		
		// Returning null tells Struts that the response is complete and no forward follows.
		return null;
	}
}
