/*
 * Deletes a document template and redisplays the template list of a process, both chosen by
 * request parameters. A session holding a username is required; otherwise the welcome forward is
 * returned and nothing is deleted.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDocumentTemplateAction extends Action 
{
	
	public static Logger log = Logger.getLogger(DeleteDocumentTemplateAction.class);

    public DeleteDocumentTemplateAction()
    {
            
    }

    public ActionForward execute(    ActionMapping mapping,
                        ActionForm form,
                        HttpServletRequest request,
                        HttpServletResponse response)
    {
    	log.debug("******************************DeleteDocumentTemplateAction********************");
		HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null)
        	return mapping.findForward("welcome");
        else
        {
    	
        	String docTemplateId = request.getParameter("docTemplateId");
        	String processId = request.getParameter("processId");
        	
        	DBManagement dbm = new DBManagement();
        	
        	// The result is not checked, so the success attributes are set whenever this call
        	// returns without throwing.
        	dbm.deleteDocumentTemplate(docTemplateId);
        	
        	DocumentTemplatesAction documentTemplatesAction = new DocumentTemplatesAction();
        	// processId only selects which list is reloaded. It is not passed to the delete, so
        	// the template is removed by its id alone.
        	ArrayList alDocumentTemplates = documentTemplatesAction.GetDocumentTemplates(request, processId);
        	request.setAttribute("alDocumentTemplates",alDocumentTemplates);
        	
        	// auditSuccess, together with the message and messageType attributes, is the same
        	// success signal the other delete actions set before forwarding.
        	request.setAttribute("auditSuccess",true);
        	
        	request.setAttribute("message",MessageHelper.getMessage("Szablon_zostal_usuniety"));
        	request.setAttribute("messageType","success");
        	
        	return mapping.findForward("showNewDocumentTemplates");
        }
    }

}
