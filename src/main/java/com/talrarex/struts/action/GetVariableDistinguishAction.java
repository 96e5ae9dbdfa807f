/*
 * Loads the variable highlight rules for the view named by the viewId request parameter, formats
 * their conditions for display through DistinctionUtil, and forwards to the
 * showNewVariableDistinguish page with the list and a status message.
 */
package com.talrarex.struts.action;

import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetVariableDistinguishAction extends Action {

	private Logger log = Logger.getLogger(GetVariableDistinguishAction.class);
	
	//pobiera liste wyroznien zmiennych dla widoku
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		try{
			String viewId = request.getParameter("viewId");
			
			// pobiera wyroznienia zmiennych
			List<VariableDistinguishTable> alVariableDistinguish = 
				VariableDistinguishDB.getAllVariablesDistinguish(viewId);
			
			// The return value is not used. The list passed in is the object that reaches the
			// page.
			DistinctionUtil.formatConditionsToDisplay(alVariableDistinguish);
			
			request.setAttribute("alVariableDistinguish", alVariableDistinguish);
			request.setAttribute("message", MessageHelper.getMessage("Element_zostal_zmieniony"));
			request.setAttribute("messageType","success");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			request.setAttribute("message", e.getMessage());
			request.setAttribute("messageType","error");
		}
		
		// The success path and the error path both forward to the same page.
		return mapping.findForward("showNewVariableDistinguish");
	}

}
