/*
 * Deletes every document that the current document-class search finds, then shows the search page
 * again. The search criteria come from the form stored in the session when one is there, otherwise
 * from the submitted form. The matching files are deleted one at a time. Up to 51 of the deleted
 * ids are collected, together with the search criteria, into an audit string separated by
 * "@AUDIT_PARAM@". Rendering is handed to a new SearchDocClassesAction, with its
 * allDocumentsDeleted flag set.
 */
package com.talrarex.struts.action;

import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class DeleteSearchedDocumentsAction extends Action {

	public static Logger log = Logger.getLogger(DeleteSearchedDocumentsAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, 
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		log.debug("******************************DeleteSearchedDocumentsAction********************");

		// getSession(false) never creates a session, so a request without a signed-in user is sent
		// to "welcome" and nothing is deleted.
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") != null) {
			String sUserName = (String)session.getAttribute("username");

			DynaActionForm searchVariableForm = (DynaActionForm)form;
			// The search form kept in the session takes precedence over the submitted form, so the
			// deletion and the audit entry both use the criteria of the last search.
			DynaActionForm sessionSearchForm = (DynaActionForm)session.getAttribute("searchBeanDocClass");
			VariableListForm[] variableListForm= null;
			if (sessionSearchForm!=null) {
				searchVariableForm = sessionSearchForm;
			}

			// Handed empty to the search builder and later exposed to the page as
			// "additionalCols".
			List<String[]> additionalCols = new ArrayList<String[]>();
			DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(searchVariableForm, sUserName, 0L, 0, 0, 0, 0, false, additionalCols);
			documentSearch.addOrder(0, String.format("%s.id", documentSearch.getIndexesTableName()));
			documentSearch.addOrder(0, "pm_files.file_date");
			documentSearch.addOrder(0, "pm_file_versions.version");

			List<ExtendedDocumentData> documentList = documentSearch.list();
			
			// Collections.sort is stable, so documents with equal versions keep the order the
			// query returned, and lower versions are deleted before higher ones.
			Collections.sort(documentList, new Comparator<ExtendedDocumentData>() {
				@Override
				public int compare(ExtendedDocumentData o1, ExtendedDocumentData o2) {
					return o1.getFileVersions().getVersion().compareTo(o2.getFileVersions().getVersion());
				}
			});

			FileService fs = SpringContext.getBean(FileService.class);
			
			int iDocDeletedCnt = 0;
			List<String> deletedFilesId = new ArrayList<String>();
			
			// A failed deletion is logged and skipped, so the loop still continues and only
			// successful deletions are counted and audited.
			for(ExtendedDocumentData document : documentList) {
				try {

					long fileId = document.getLFileId();						
					
					fs.deleteFile(fileId);
					
					// Adding while the size is at most 50 keeps up to 51 ids, which lets the audit
					// tell that more than 50 were deleted: with 60 deletions the list holds 51
					// entries, and the audit shows the first 50 followed by "...".
					if (deletedFilesId.size() <= 50) {
						deletedFilesId.add(String.valueOf(fileId));
					}
					iDocDeletedCnt++;							
				} catch (Exception e) {
					log.error("Could not delete document " + document.getLFileId(), e);
				}
			}
			
			String auditParams = prepareAuditExtraParams(deletedFilesId, searchVariableForm);
			
			request.setAttribute("auditExtraParam", auditParams);
			request.setAttribute("DocDeletedCnt", iDocDeletedCnt+"");
			request.setAttribute("additionalCols", additionalCols);
			request.setAttribute("message", MessageHelper.getMessage("Znalezione_dokumenty_zostaly_usuniete") + ".<br>"+MessageHelper.getMessage("Liczba_usunietych_dokumentow")+": "+iDocDeletedCnt);
			request.setAttribute("messageType","success");
			request.setAttribute("auditSuccess", true);
			// The forward comes from SearchDocClassesAction, which receives the same mapping, form
			// and request with its allDocumentsDeleted flag set.
			SearchDocClassesAction searchDocClassesAction = new SearchDocClassesAction();
			searchDocClassesAction.allDocumentsDeleted = true;	        	
			return searchDocClassesAction.execute(mapping, form, request, response);
		}
		else return mapping.findForward("welcome");
	}
	
	/**
	 * Builds "ids=1, 2, 3@AUDIT_PARAM@dateStart=...@AUDIT_PARAM@..." where the brackets of
	 * List.toString are stripped by the regex; a null form value is appended as the text "null".
	 */
	private String prepareAuditExtraParams(List<String> deletedFilesId, DynaActionForm form) {
		StringBuilder message = new StringBuilder();
		
		message.append("ids=").append(deletedFilesId.subList(0, Math.min(deletedFilesId.size(), 50)).toString().replaceAll("([\\[\\]])", "") );
		if (deletedFilesId.size() > 50) {
			message.append("...");
		}
		message.append("@AUDIT_PARAM@");
		
		message.append(addParam("dateStart", form.get("dateStart")));
	    message.append(addParam("dateFinish", form.get("dateFinish")));
	    message.append(addParam("author", form.get("author")));
	    message.append(addParam("versionFrom", form.get("versionFrom")));
	    message.append(addParam("versionTo", form.get("versionTo")));
	    message.append(addParam("documentState", form.get("documentState")));
	    message.append(addParam("checkoutDateFrom", form.get("checkoutDateFrom")));
	    message.append(addParam("checkoutDateTo", form.get("checkoutDateTo")));
	    message.append(addParam("checkOutUser", form.get("checkOutUser")));
	    message.append(addParam("comment", form.get("comment")));
	    message.append(addParam("showOrgFileName", form.get("showOrgFileName")));
	    message.append(addParam("showAllVersions", form.get("showAllVersions")));
	    message.append(addParam("indexes", getIndexes((VariableListForm[])form.get("lines"))));

	    return message.toString();
	}

	private String addParam(String param, Object object) {
		StringBuilder sb = new StringBuilder();
		sb.append(param).append("=").append(object).append("@AUDIT_PARAM@");
		return sb.toString();
	}
	
	/**
	 * Only runs when the first line is the "DocClassId" entry, whose value must parse as a Long;
	 * the following lines are read until the first one whose id or value is blank, and each
	 * becomes "<b>index name</b> = value<br>" (the name is "null" if the id is not an index of
	 * that class).
	 */
	private String getIndexes(VariableListForm[] lines) {
		StringBuilder sb = new StringBuilder();
		if (lines != null && lines.length > 0 && lines[0] != null && lines[0].VarName != null && lines[0].VarName.compareToIgnoreCase("DocClassId") == 0) {
			
			Map<String, String> indexes = getIndexes(Long.valueOf(lines[0].getVarValue()));
			
			for (int i = 1; i < lines.length; i++) {
				VariableListForm line = lines[i];
				String id = line.getVarID();
				String value = line.getVarValue();
				if (!StringUtils.isBlank(id) && !StringUtils.isBlank(value)) {
					sb.append("<b>").append(indexes.get(id)).append("</b> = ").append(value).append("<br>");
				} else {
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Maps each index id, as a string, to its name; the class is loaded with its "indexes"
	 * association so getIndexes can be iterated.
	 */
	private Map<String, String> getIndexes(Long classId) {
		Map<String, String> result = new HashMap<String, String>();
		DocumentClassService dcs = ServiceFactory.getDocumentClassService(); 
        DocumentClass clazz = dcs.get(classId, new String[] {"indexes"});
        Set<DocumentClassIndex> indices = clazz.getIndexes();
        for (DocumentClassIndex idx : indices) {
        	result.put(idx.getId().toString(), idx.getName());
        }
		return result;
	}
}
