package com.talrarex.struts.action;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * The document templates of a process definition, as the pages of its templates list them.
 */
public class DocumentTemplatesAction extends Action
{
	/**
	 * The process definition's document templates.
	 */
	public ArrayList<DocumentTemplateTable> GetDocumentTemplates(HttpServletRequest request, String sProcessDefId)
	{
		return new ArrayList<>(SpringContext.getBean(DocumentTemplateService.class).getAllDocumentTemplatesForProcess(sProcessDefId));
	}
}
