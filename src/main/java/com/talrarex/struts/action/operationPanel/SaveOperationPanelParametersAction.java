/*
 * Adds a new element to an operation panel or changes an existing one, then shows the panel's
 * element table. The form's type parameter is split into a type and an optional parameter. The
 * request parameters source and parameterId choose between changing an element and adding one. A
 * change is refused unless the element belongs to the signed-in user's first panel. Afterwards the
 * panel's elements are reloaded for sPanelId, localized, and forwarded with the user's page size.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.operationPanel.OperationPanelParametersForm;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveOperationPanelParametersAction extends Action 
{
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
	{
		HttpSession session = request.getSession( false );
		// The username is read only when a session exists, so the check below stays null-safe.
		String sUserName = session != null ? (String) session.getAttribute( "username" ) : null;

		// Żeby wejść w akcję, zmienna w sesji musi istnieć
		if( (session != null) && (sUserName != null) )
		{
			I18NCustom customi18n = new I18NCustom( request );
			OperationPanelParametersForm operationPanelParametersForm = (OperationPanelParametersForm) form;

			String sFullType = "";
			String sType = "";
			String sParam = "";
			String sPanelId = operationPanelParametersForm.getPanelId();

			String sSource = request.getParameter("source");
			String sParameterId = request.getParameter("parameterId");

			// type parameter has the form "type|param"
			sFullType = operationPanelParametersForm.getTypeParameter();
			// For "view|42" the type is "view" and the parameter is "42". For "view" the parameter
			// stays "". For "a|b|c" the parameter is "b" and "c" is dropped.
			String []asTempTypes = sFullType.split("\\|");

			sType = asTempTypes[0];
			if ( asTempTypes.length > 1 )
			{
				sParam = asTempTypes[1];
			}

			// Changing happens only when source equals ChangePanelParameter, ignoring case, and a
			// parameterId is given; any other request adds a new element. Long.valueOf throws
			// NumberFormatException on a non-numeric id.
			if( !Tools.isNullOrEmpty( sSource ) && sSource.compareToIgnoreCase("ChangePanelParameter") == 0 && !Tools.isNullOrEmpty( sParameterId) )
			{
				OperationPanelParametersTable operationPanelParameters = OperationPanelMethods.getOperationPanelParameters( Long.valueOf(sParameterId) );
				// only an element of the signed-in user's own panel is changed
				OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser( sUserName );
				// A mismatch, including a user with no panel, leads to the welcome page with
				// nothing changed.
				if( operationPanelTable == null || !operationPanelTable.getId().equals( operationPanelParameters.getPanelId() ) )
				{
					return mapping.findForward("welcome");
				}

				operationPanelParameters.setIs_count( operationPanelParametersForm.getIsCounted() );
				operationPanelParameters.setName( operationPanelParametersForm.getName() );
				operationPanelParameters.setParams(sParam);
				operationPanelParameters.setType(sType);
				operationPanelParameters.setPosition(operationPanelParametersForm.getPosition());

				OperationPanelMethods.changeOperationPanelParameters( operationPanelParameters );
				request.setAttribute( "message", MessageHelper.getMessage("Element_zostal_zmieniony") );
				request.setAttribute( "messageType", "success" );
			}
			else
			{
				// The new element goes to the panel id sent in the form; new Long fails on a
				// non-numeric value.
				OperationPanelMethods.addOperationPanelParameters( new Long(sPanelId), operationPanelParametersForm.getName(),
																	   sType, sParam, operationPanelParametersForm.getIsCounted(),
																	   operationPanelParametersForm.getPosition() );
				request.setAttribute( "message", MessageHelper.getMessage("Nowy_element_zostal_dodany") );
				request.setAttribute( "messageType", "success" );
			}

			// The table is reloaded for the form's panel id in both branches, so after a change it
			// shows that panel.
			ArrayList<OperationPanelView> alOperationPanelParams = OperationPanelView.GetAllOperationPanelView( request, sPanelId );
			for( OperationPanelView operationPanelView : alOperationPanelParams )
			{
				operationPanelView.setElementViewName(customi18n.getString(operationPanelView.getElementViewName()));
				operationPanelView.setName(customi18n.getString(operationPanelView.getName()));
			}
			request.setAttribute( "alOperationPanelParams", alOperationPanelParams );
			request.setAttribute("pageSize",UsersManagement.getUserDefinedPageSize( sUserName ));

			return mapping.findForward("showOperationPanelTable");
		}
		
		return mapping.findForward("welcome");
	}
}
