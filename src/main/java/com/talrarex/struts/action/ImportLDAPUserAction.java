/*
 * Imports users from an LDAP domain chosen in ImportUserForm and then shows the user list again.
 * It reads the search filter, the domain id and the group options from the form, then resolves the
 * domain through DBManagement. When the domain is found, it calls LDAPManager.addUsersFromLdap and
 * sets a success or error message. Whatever the outcome, it loads the user list through a
 * UsersAdminAction helper and forwards to showNewUsers with that list and the paging values read
 * from the helper.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.ldap.LDAPManager;
import com.talrarex.struts.form.ImportUserForm;
import com.talrarex.util.UserInfo;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportLDAPUserAction extends Action
{
    public static Logger log = Logger.getLogger(ImportLDAPUserAction.class);

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm    form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {

        HttpSession session = request.getSession(false);

        if ((session == null) || (session.getAttribute("username") == null))
        {
            return mapping.findForward("disconnect");
        }
        String sUserName = (String)session.getAttribute("username");

        DBManagement dbm = new DBManagement();
        // a) pobierz dane z formularza
        ImportUserForm importUserForm = (ImportUserForm)form;
        String sFormFilter = importUserForm.getSearchFilter();
        String domainId = importUserForm.getDomainId();
        // The default target group name is the localized text of a message key. A non-empty
        // ldapUserGroupName from the form replaces it below.
        String sDomainGroup = MessageHelper.getMessage("Uzytkownicy_domenowi");
        boolean toDefaultGroup = importUserForm.isToDefaultGroup();
        boolean toLDAPGroup = importUserForm.isToLDAPGroup();
        boolean createGroup = importUserForm.isCreateGroup();
        
        // b) pobierz domene
        DomainTable domain = dbm.getDomain( domainId );

        // A missing domain sets the error message but does not return. The import is skipped by
        // the null check further down, and the user list is still shown.
        if(domain == null){
        	request.setAttribute("messageType", "error");
        	request.setAttribute("message", MessageHelper.getMessage("Musisz_wybrac_domene"));
        }
        
        // c) sprawdz czy ustawiona byla domyslna grupa do ktorej maja byc dodane uzytkownicy
        if (importUserForm.getLdapUserGroupName() != null && importUserForm.getLdapUserGroupName().compareTo("") != 0)
        {
            sDomainGroup = importUserForm.getLdapUserGroupName();
        }

        // d) wywolaj akcje importujaca uzytkownikow
        
        if (domain != null) {
        try{
			LDAPManager.addUsersFromLdap( domain.getDomainName(), sFormFilter, sDomainGroup, toDefaultGroup, toLDAPGroup, createGroup, false, "admin");
			request.setAttribute("auditSuccess",true);
        	request.setAttribute("messageType","success");
        	request.setAttribute("message", MessageHelper.getMessage("ldapImport.admin.success"));		
		} catch (TooManyUsersException e) {
			log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej " + 
					LicenseAccessor.getInstance().getMaxUsers());
			request.setAttribute("messageType","error");
	        request.setAttribute("message", MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej")
	        		+ " " + LicenseAccessor.getInstance().getMaxUsers() + ".");
		} catch (Exception e) {		
			// Any other failure shows a generic error message. The details go only to the log.
			log.error("LDAP user import failed", e);
			request.setAttribute("messageType","error");
			request.setAttribute("message", MessageHelper.getMessage("ldapImport.admin.error"));
		}
        }

        // e) pobiera liste uzytkownikow
        UsersAdminAction userAdminAction = new UsersAdminAction();
        // A new UsersAdminAction is used only as a helper. sMaxSize and sPageSize are read from
        // this same instance after the call.
        ArrayList<UserInfo> alUserList =  userAdminAction.GetUserListFromDB( request, sUserName );

        // f) ustawia dane dla jsp
        request.setAttribute("iMaxPageSize", userAdminAction.sMaxSize);
        request.setAttribute("iPageSize", userAdminAction.sPageSize);
        request.setAttribute("usersInfo", alUserList);
        return mapping.findForward("showNewUsers");
    }
}
