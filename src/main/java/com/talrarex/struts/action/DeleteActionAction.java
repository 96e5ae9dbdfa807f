/*
 * Deletes a document-class action chosen by request parameters and redisplays that class's action
 * list. Without a session holding a username, it returns the welcome forward and deletes nothing.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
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
import org.springframework.context.i18n.LocaleContextHolder;

public class DeleteActionAction extends Action 
{
	
	public static Logger log = Logger.getLogger(DeleteActionAction.class);

    public DeleteActionAction()
    {
            
    }

    public ActionForward execute(    ActionMapping mapping,
                        ActionForm form,
                        HttpServletRequest request,
                        HttpServletResponse response)
    {
    	log.debug("******************************DeleteActionAction********************");
		HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null)
        	return mapping.findForward("welcome");
        else
        {
    	
        	// docclassId selects which list is redisplayed. actionId is passed to deleteAction as
        	// the string it arrives in.
        	String docClassId = request.getParameter("docclassId");
        	String actionId = request.getParameter("actionId");
        	
        	DBManagement dbm = new DBManagement();
        	
        	// The deletion result is not checked. The success attributes below are set whenever
        	// this call returns without throwing.
        	dbm.deleteAction(actionId);
        	
        	ActionsAction actionsAction = new ActionsAction();
        	ArrayList<ActionTable> alActions = actionsAction.GetActions(request, docClassId);
        	
    		// Translations use the locale bound to the current thread through LocaleContextHolder.
    		I18N i18n = new I18N(LocaleContextHolder.getLocale());
        	
          	// The type and source values are replaced by their translated strings on each listed
          	// object before display.
          	for (ActionTable action: alActions)
          	{
          		action.setActionType(i18n.getString(action.getActionType()));
          		action.setActionSource(i18n.getString(action.getActionSource()));
          	}
        	
        	request.setAttribute("alActions",alActions);
        	
        	request.setAttribute("auditSuccess",true);
        	
        	request.setAttribute("message",MessageHelper.getMessage("Akcja_zostala_usunieta"));
        	request.setAttribute("messageType","success");
        	
        	return mapping.findForward("showNewActions");
        }
    }

}
