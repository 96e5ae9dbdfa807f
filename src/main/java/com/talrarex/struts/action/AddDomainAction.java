/*
 * Stores a new LDAP domain server from a DomainForm and then shows the refreshed domain list. With
 * a logged-in session it checks the form, builds a DomainTable, saves it through
 * DBManagement.addDomain, and sets a localized message and type on the request. On success it also
 * sets audit attributes naming the new id. Without a session or "username" it forwards to
 * "disconnect".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DomainTable;
import com.talrarex.i18n.I18N;
import com.talrarex.ldap.LDAPManager;
import com.talrarex.struts.form.DomainForm;
import com.talrarex.util.Tools;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddDomainAction extends Action {

	I18N oMessage;

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		I18N oMessage = new I18N(request);

		HttpSession session = request.getSession(false);
		if (session != null) {
			if (session.getAttribute("username") != null) {
				String message = "";
				String messageType = "";
				com.talrarex.database.DBManagement dbm = new com.talrarex.database.DBManagement();
				try {
					DomainForm domainForm = (DomainForm) form;

					// All four checks must pass. Because they short-circuit, the port is parsed
					// only when non-empty, and a null confirmation throws here and lands in the
					// catch below.
					if (domainForm.getDomainConfUserPassword().compareTo(domainForm.getDomainUserPassword()) == 0
							&& !Tools.isNullOrEmpty(domainForm.getDomainServerPort())
							&& Tools.isParseableToType(domainForm.getDomainServerPort(), Long.class)
							&& LDAPManager.validateTemplate(domainForm.getUsernameTemplate())) {
						// new Long cannot fail here, since the parse check above already passed.
						DomainTable domainTable = new DomainTable(domainForm.getDomainName(), domainForm.getDomainServer(),
								new Long(domainForm.getDomainServerPort()), domainForm.getDomainUser(),
								domainForm.getDomainUserPassword(), domainForm.getDomainBaseSearch(), domainForm.getUsernameTemplate(),
								domainForm.getDomainSpnego());
						domainTable.setUsernameMapping(domainForm.getUsernameMapping());
						domainTable.setFirstnameMapping(domainForm.getFirstnameMapping());
						domainTable.setLastnameMapping(domainForm.getLastnameMapping());
						domainTable.setEmailMapping(domainForm.getEmailMapping());
						domainTable.setMemberMapping(domainForm.getMemberMapping());
						domainTable.setMemberOfMapping(domainForm.getMemberOfMapping());
						domainTable.setNumberMapping(domainForm.getNumberMapping());
						
						// The id returned by addDomain goes into the audit parameter; for example
						// an id of 7 gives "domainId=7".
						long lId = dbm.addDomain(domainTable);

						message = oMessage.getString("Dodano_serwer_domenowy");
						messageType = "success";
						request.setAttribute("auditSuccess", true);
						request.setAttribute("auditExtraParam", "domainId="+lId);	
					} else {
						message = oMessage.getString("Wystapil_blad_podczas_dodawania_serwera_domenowego");
						messageType = "error";
					}

				} catch (Exception e) {
					message = oMessage.getString("Wystapil_blad_podczas_dodawania_serwera_domenowego");
					messageType = "error";
				}

				request.setAttribute("message", message);
				request.setAttribute("messageType", messageType);

				// The domain list is reloaded whatever the outcome, so the page reflects what is
				// stored.
				ArrayList alDomains = dbm.GetAllDomains();
				request.setAttribute("alDomains", alDomains);

				return mapping.findForward("showNewDomains");
			} // if (session.getAttribute("username") != null)
		} // if (session != null)

		return mapping.findForward("disconnect");
	}
}
