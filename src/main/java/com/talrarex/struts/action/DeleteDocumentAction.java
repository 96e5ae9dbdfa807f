/*
 * Deletes an archived document's file by id, runs the document class's archive actions for the
 * delete event, and then returns to the search the user came from. The document is loaded before
 * the file is deleted, and that object is what the actions receive. When the source parameter is
 * fts and a session exists, the full-text search results are rebuilt from the form stored in the
 * session. Otherwise, the document-class search runs again.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.FullTextSearchForm;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDocumentAction extends Action 
{
	
	public static Logger log = Logger.getLogger(DeleteDocumentAction.class);

    public DeleteDocumentAction()
    {
            
    }
    
    public ActionForward execute(    ActionMapping mapping,
                        ActionForm form,
                        HttpServletRequest request,
                        HttpServletResponse response)
    {
    	log.debug("******************************DeleteDocumentAction********************");
		HttpSession session = request.getSession(false);
			String sFileId = request.getParameter("fileId");
			
			// A missing or non-numeric fileId throws NumberFormatException here, before anything
			// is deleted, and execute does not catch it.
			Long fileId = new Long(sFileId);
			
			DocumentService ds = ServiceFactory.getDocumentService();
			final WfDocument doc = ds.getDocument(fileId);
			
			FileService fs = ServiceFactory.getFileService();
			fs.deleteFile(fileId);
			
			try {
				DocumentClassActionService dcActionService = CoreServiceFactory.getDocumentClassActionService();
				// A failure of the archive actions is only logged. The file is already gone and
				// the success message is still shown.
				dcActionService.executeArchiveActions(doc, DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE);
			}
			catch(Exception e1)
			{
				log.error("Błąd podczas wykonwyania akcji usunięcia dokumentu z archiwum");
				log.error(e1.getMessage(), e1);
			}
			
			request.setAttribute("auditSuccess",true);
			
			request.setAttribute("message",MessageHelper.getMessage("Dokument") +" "+ MessageHelper.getMessage("zostal_pomyslnie_usuniety"));
			request.setAttribute("messageType","success");
			String source = request.getParameter("source");
			if (source != null && source.compareTo("fts")==0 && session != null)
			{
				FullTextSearchResultAction fullTextSearchResultAction = new FullTextSearchResultAction();
				fullTextSearchResultAction.setSource(source);
				// The form comes from the fullTextSearchForm session attribute rather than from
				// this request.
				FullTextSearchForm form2 = (FullTextSearchForm)session.getAttribute("fullTextSearchForm");
				return 	fullTextSearchResultAction.execute(mapping, form2, request, response);
			}
			else
			{
				SearchDocClassesAction searchDocClassesAction = new SearchDocClassesAction();
				// The search action is flagged through m_bInternalAction before it runs with this
				// request's form and mapping.
				searchDocClassesAction.m_bInternalAction = true;
				return 	searchDocClassesAction.execute(mapping, form, request, response);
			}
    	}


}
