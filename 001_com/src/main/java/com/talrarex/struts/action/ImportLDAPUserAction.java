/*
 * Imports users from the LDAP domain chosen on the form, then reloads the user list for the admin
 * page. It needs a session holding a "username" attribute; without one it forwards to
 * "disconnect". The domain row is found by the form's id, and its name, the search filter, a
 * target group name and three flags go to LDAPManager.addUsersFromLdap. A TooManyUsersException
 * becomes an error message. In every session case the refreshed user list and page sizes are put
 * on the request and "showNewUsers" is forwarded.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DomainTable;
import com.talrarex.i18n.I18N;
import com.talrarex.ldap.LDAPManager;
import com.talrarex.struts.form.ImportUserForm;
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

public class ImportLDAPUserAction extends Action {

	public static Logger log = Logger.getLogger(ImportLDAPUserAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		I18N oMessage = new I18N(request);

		// getSession(false) never creates a session, so a request without one goes straight to
		// "disconnect".
		HttpSession session = request.getSession(false);
		if (session != null) {
			if (session.getAttribute("username") != null) {

				String sUserName = (String) session.getAttribute("username");

				com.talrarex.database.DBManagement dbm = new com.talrarex.database.DBManagement();

				ImportUserForm importUserForm = (ImportUserForm) form;
				String sFormFilter = importUserForm.getSearchFilter();
				String domainId = importUserForm.getDomainId();

				// The localized default group name is used unless the form supplies a non-empty
				// ldapUserGroupName.
				String sDomainGroup = oMessage.getString("Uzytkownicy_domenowi");
				boolean toDefaultGroup = importUserForm.isToDefaultGroup();
				boolean toLDAPGroup = importUserForm.isToLDAPGroup();
				boolean createGroup = importUserForm.isCreateGroup();

				// retrieve domain data
				DomainTable domain = dbm.getDomain(domainId);
				// auditSuccess starts true only when the domain row exists, and the license catch
				// clears it; the page reads it from the request.
				boolean auditSuccess = domain != null;
				if (domain != null) {
					if (importUserForm.getLdapUserGroupName() != null && importUserForm.getLdapUserGroupName().compareTo("") != 0) {
						sDomainGroup = importUserForm.getLdapUserGroupName();
					}
					// Only TooManyUsersException is caught here; any other exception leaves
					// execute, which declares throws Exception.
					try {
						LDAPManager.addUsersFromLdap(domain.getDomainName(), sFormFilter,
								sDomainGroup, toDefaultGroup, toLDAPGroup, createGroup);
					} catch (TooManyUsersException e) {
						auditSuccess = false;
						log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu "
								+ "nie pozwala na liczbę użytkowników powyżej "+LicenseAccessor.getInstance().getMaxUsers());
						request.setAttribute("messageType", "error");
						request.setAttribute("message", MessageHelper
							.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej")+" "
							+LicenseAccessor.getInstance().getMaxUsers()+".");
					}
				}
				else
				{
					// A null domain skips the import entirely and reports the
					// "Musisz_wybrac_domene" message instead.
					request.setAttribute("messageType", "error");
					request.setAttribute("message", MessageHelper
							.getMessage("Musisz_wybrac_domene"));
				}
				// refresh users list
				UsersAdminAction userAdminAction = new UsersAdminAction();
				// The list is reloaded after success and failure alike, so the page always shows
				// the users currently stored.
				ArrayList alUserList = userAdminAction.GetUserListFromDB(
						request, sUserName);

				// The paging sizes are read from the same UsersAdminAction instance that built the
				// list.
				request.setAttribute("iMaxPageSize", userAdminAction.sMaxSize);
				request.setAttribute("iPageSize", userAdminAction.sPageSize);
				request.setAttribute("usersInfo", alUserList);
				request.setAttribute("auditSuccess", auditSuccess);

				return mapping.findForward("showNewUsers");

			}
		}

		return mapping.findForward("disconnect");
	}
}
