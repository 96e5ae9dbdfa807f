/*
 * Removes one user from the sharing of a saved search view and shows the users who still share it.
 * If no shares remain, the view's access level is set back to "private". The view is named by its
 * own request parameter, separate from the share id.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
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

/**
 * Klasa usuwajaca UserSearchViews
 */
public class DeleteUserViewsShareAction  extends Action {
	public static Logger log = Logger.getLogger(DeleteUserViewsShareAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.debug("**********DeleteUserViewsShareAction*****************");
		HttpSession session=request.getSession(false);
		if(session!=null && session.getAttribute("username")!=null){
			String sUserName = (String)session.getAttribute("username");

			
			// Needed because the remaining shares and the view record are looked up by view id,
			// not through the deleted share.
			String viewId = request.getParameter("viewId");
			
			String userViewsShareId = request.getParameter("userViewsShareId");
			
			DBManagement dbm = new DBManagement();
			//usunięcie usera ze współdzielenia
			dbm.deleteUserSearchViewProtection(userViewsShareId);
			
			
			ArrayList alSharedUser = null;
			// Queried after the deletion, so an empty list means the last share was just removed.
			alSharedUser = dbm.getUserSearchViewProtection(viewId);
			//jeśli nie ma już użytkowników to widok prywatny
			if (alSharedUser.size()==0){
				// The whole view record is read, its access level changed and written back with
				// changeUserSearchView.
				UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(viewId);
				userSearchViewTable.setAccessLevel("private"); //zwolniony widok
				dbm.changeUserSearchView(userSearchViewTable);
			}
			
			// The remaining shares, possibly an empty list, are what the "showNewUserViewsShare"
			// page renders.
			request.setAttribute("alSharedUser", alSharedUser);
			request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_zostal_usuniety"));
			request.setAttribute("messageType","success");
			return mapping.findForward("showNewUserViewsShare");			
		}
		
		return mapping.findForward("disconnect");
	
	}
	
	
}
