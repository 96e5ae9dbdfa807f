package com.talrarex.struts.action;

import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.UsersManagement;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * The archive's search of a document class: the documents that the search form (the session's
 * searchBeanDocClass, else the action's own) finds, a page of the user's size.
 */
public class SearchDocClassesAction extends Action
{
	/** Run by another action after its own work. */
	public boolean m_bInternalAction;

	/** The action before deleted every document found: nothing is left to search. */
	public boolean allDocumentsDeleted;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}
		String sUserName = (String) session.getAttribute("username");
		DynaActionForm searchForm = (DynaActionForm) session.getAttribute("searchBeanDocClass");
		if (searchForm == null)
		{
			searchForm = (DynaActionForm) form;
		}
		List<ExtendedDocumentData> documents = new ArrayList<ExtendedDocumentData>();
		List<String[]> additionalCols = new ArrayList<String[]>();
		if (!allDocumentsDeleted)
		{
			documents = DocumentSearch.buildFromDynaForm(searchForm, sUserName, 0L, 0, 0, UsersManagement.getUserDefinedPageSize(sUserName), 0,
					false, additionalCols).list();
			request.setAttribute("additionalCols", additionalCols);
		}
		request.setAttribute("alDocuments", documents);
		return mapping.findForward("showSearchDocClassesResult");
	}
}
