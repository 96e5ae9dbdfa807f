/*
 * Removes a user from a group, reloads the group's member list and shows it with a success
 * message. The removal itself is done by DeleteGroupFromUserAction.deleteUserFromGroup. The member
 * list is read through EditGroupAction.GetUsersForGroup for the logged-in user. Requests without a
 * session username go to "disconnect".
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.util.SessionUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteUserFromGroupAction extends Action{


    public ActionForward execute(ActionMapping mapping, ActionForm form,
    		HttpServletRequest request, HttpServletResponse response)
    throws Exception {

        HttpSession session=request.getSession(false);

        if(session!=null && session.getAttribute("username")!=null)
        {

    		// Both ids are URL-decoded as UTF-8, so percent escapes are restored and "+" becomes a
    		// space before the ids are used.
    		String groupId = URLDecoder.decode(request.getParameter("groupId"),"UTF-8");
    		String userId = URLDecoder.decode(request.getParameter("userId"),"UTF-8");
    		
    		DeleteGroupFromUserAction.deleteUserFromGroup(userId, groupId, request, response);

    		EditGroupAction editGroupAction = new EditGroupAction();
    		// Read after the removal, so the removed user no longer appears; the caller's name
    		// comes from SessionUtils rather than the session attribute checked above.
    		ArrayList alUserList = editGroupAction.GetUsersForGroup(groupId, request, SessionUtils.getLoggedUserName());
    		
    		request.setAttribute("userList", alUserList);
    		request.setAttribute("auditSuccess", true);
    		
    		request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_zostal_usuniety"));
			request.setAttribute("messageType","success");
    		return mapping.findForward("showNewGroupUsers");
        	
        }
        else return mapping.findForward("disconnect");
    }


}
