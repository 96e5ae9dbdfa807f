/*
 * Removes one right of a user or group for a module, named by request parameters. For System or
 * System.Archive modules it also removes that principal's document-class condition protections. It
 * then clears the cached rights tree of the principal and reloads the system right list for the
 * "showTableSystemProtection" view. Success or failure of the right removal only changes the
 * message shown.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Klasa usuwania uprawnienia
 */
public class DeleteSystemProtectionAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		I18N oMessage = new I18N(request);
		
		String userId = request.getParameter("userId");
		
		// The user id arrives encoded and must be decoded before it is compared with stored
		// rights.
		userId = Tools.decodeJavaUTF8String(userId);
		
		String isGroup = request.getParameter("isGroup");
		String moduleId = request.getParameter("moduleId");
		
		boolean check = false;
		// Only "true" (any case) yields true, so a missing isGroup parameter treats the id as a
		// user.
		boolean bGroup = new Boolean(isGroup);
		
        check = Authorization.deleteRight(moduleId, userId, bGroup);
        
        //usuwam uprawnienia DocClassProtection jeśli potrzeba
        if (moduleId != null && (moduleId.startsWith("System.Archive") || moduleId.compareToIgnoreCase("System")==0)){
        	DBManagement dbManagement = new DBManagement(request);
        	dbManagement.deleteDocClassConditionProtection(userId, bGroup);
        }
        //czyszczenie drzewa uprawnień
        Authorization.clearRightsTree(userId);
        //odświeżenie listy uprawnień systemowych
        RightsAdminAction rightsAdminAction = new RightsAdminAction();
        // Reloaded after the deletion so the table no longer lists the removed right.
        ArrayList alSystemProtection = rightsAdminAction.GetSystemRightList();

        
        // The rights tree is cleared and the list refreshed even when deleteRight reported
        // failure.
        if (!check) {
        	request.setAttribute("messageType","error");
        	request.setAttribute("message", oMessage.getString("Blad"));
        }
        else {
        	request.setAttribute("auditSuccess", true);
        	request.setAttribute("message", MessageHelper.getMessage("Uprawnienie_zostalo_usuniete"));
        	request.setAttribute("messageType","success");
        }
        request.setAttribute("alSystemProtection", alSystemProtection);
		return mapping.findForward("showTableSystemProtection");
	}
	
}
