/*
 * Saves the signed-in user's operation panel name and description, then shows the user's search
 * view list. Only the first panel found for the user is updated, or a new one is created when none
 * exists. The view list is localized before being handed to the page together with a success
 * message and the page size.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.operationPanel.OperationPanelForm;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveOperationPanelAction extends Action 
{
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
	{
		HttpSession session = request.getSession( false );
		// Żeby wejść w akcję, zmienna w sesji musi istnieć
		if( (session != null) && (session.getAttribute( "username" ) != null) )
		{
			String sUserName = (String) session.getAttribute( "username" );
			
			OperationPanelForm operationPanelForm = (OperationPanelForm) form;

			String sPanelName = operationPanelForm.getPanelName();
			String sPanelDescription = operationPanelForm.getPanelDescription();

			// At most one panel per user is edited; if the user has several, only this first one
			// changes.
			OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser( sUserName );

			if( operationPanelTable == null )
			{
				OperationPanelMethods.addOperationPanel( sPanelName, sPanelDescription, sUserName );
			}
			else
			{
				operationPanelTable.setName( sPanelName );
				operationPanelTable.setDescription( sPanelDescription );

				OperationPanelMethods.changeOperationPanel( operationPanelTable );
			}
			
			//pobieranie listy widokow uzytkonika
			DBManagement dbm= new DBManagement();
			// Loads views of every type ("all") so the list page shows them all after the save.
			ArrayList<UserSearchViewTable> alUserViews = dbm.GetAllUserSearchViewsForUserWithType(sUserName, "all");
			
			I18NCustom customi18n = new I18NCustom( request );
			
			// Names and descriptions go through the request's custom i18n, while the source uses
			// MessageHelper; the objects are changed in place before being set on the request.
			for( UserSearchViewTable userView : alUserViews )
			{
				userView.setViewName( customi18n.getString( userView.getViewName() ) );
				userView.setViewDescr( customi18n.getString( userView.getViewDescr() ) );
				userView.setSource( MessageHelper.getMessage( userView.getSource() ) );
			}
			
			// The success message is set without any check of the add or change result.
			request.setAttribute( "message", MessageHelper.getMessage("Zmiany_zostaly_zapisane_pomyslnie") );
			request.setAttribute( "messageType", "success" );
				
			request.setAttribute( "alUserViews", alUserViews );

			request.setAttribute("pageSize",UsersManagement.getUserDefinedPageSize( sUserName ));

			return mapping.findForward("showUserViewList");
		}

		// Requests without a session or without a username in it go back to the welcome page and
		// save nothing.
		return mapping.findForward("welcome");
		
	}

}
