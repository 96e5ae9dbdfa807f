/*
 * Deletes one share of the signed-in user's calendar and shows the user's remaining shares. A
 * request without a session username is forwarded to "disconnect".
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

/**
 * Klasa usuwajaca UserCalendarShare
 */
public class DeleteUserCalendarShareAction  extends Action {
	public static Logger log = Logger.getLogger(DeleteUserCalendarShareAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.debug("******************************DeleteUserCalendarShareAction********************");
		HttpSession session=request.getSession(false);
		if(session!=null && session.getAttribute("username")!=null){
			String sUserName = (String)session.getAttribute("username");

			
			String userCalendarShareId = request.getParameter("userCalendarShareId");
			
			DBManagement dbm = new DBManagement();
			// only a share of the signed-in user's own calendar is deleted
			if (dbm.GetAllUserCalendarShare(sUserName).stream().noneMatch(share -> String.valueOf(share.getId()).equals(userCalendarShareId))) {
				// The requested id is compared as a string with String.valueOf of each share id,
				// so a missing parameter or an id that belongs to another user never matches and
				// ends here before anything is deleted.
				return mapping.findForward("disconnect");
			}
			dbm.deleteUserCalendarShare(userCalendarShareId);
			
			
			// Re-read after the deletion so the page lists only the shares that remain.
			ArrayList alSharedUser = dbm.GetAllUserCalendarShare(sUserName);
			request.setAttribute("alSharedUser", alSharedUser);
			request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_zostal_usuniety"));
			request.setAttribute("messageType","success");
			return mapping.findForward("showNewUserCalendarShare");			
		}
		
		return mapping.findForward("disconnect");
	
	}
	
	
}
