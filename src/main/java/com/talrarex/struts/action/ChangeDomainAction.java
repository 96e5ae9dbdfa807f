/*
 * Updates a stored LDAP domain server from a DomainForm and then shows the refreshed domain list.
 * It loads the existing row by the form's id, checks that the port parses as a Long and that the
 * password matches its confirmation, and then writes a rebuilt DomainTable through
 * DBManagement.changeDomain. A blank password keeps the stored one; any other is encrypted with
 * DesEncrypter first. Without a session or "username" it forwards to "disconnect".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DomainTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.action.util.DesEncrypter;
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

public class ChangeDomainAction extends Action {
	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param form
	 *            The optional ActionForm bean for this request.
	 * @param request
	 *            The HTTP Request we are processing.
	 * @param response
	 *            The HTTP Response we are processing.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		// The cast happens before the session check, so it runs even for requests that end in
		// "disconnect".
		DomainForm domainForm = (DomainForm) form;
		DesEncrypter d;

		HttpSession session = request.getSession(false);
		if (session != null) {
			if (session.getAttribute("username") != null) {

				com.talrarex.database.DBManagement dbm = new com.talrarex.database.DBManagement();

				String domainId = domainForm.getDomainId();
				// The stored row is loaded before anything else so its password is available when
				// the form leaves the password blank.
				DomainTable domainTable = dbm.getDomain(domainId);

				// The port is checked first; a bad port reports an error and skips the password
				// comparison and the update.
				if (!Tools.isParseableToType(domainForm.getDomainServerPort(), Long.class)) {
					request.setAttribute("message", new I18N(request).getString("Wystapil_blad_podczas_zmiany_serwera_domenowego"));
					request.setAttribute("messageType", "error");
				} else if (domainForm.getDomainUserPassword().equals(domainForm.getDomainConfUserPassword())) {

					// Zaszyfrajmy ten parametr
					String sDomainPassword = domainForm.getDomainUserPassword();
					// Whitespace-only input counts as blank, so "  " keeps the stored password
					// rather than encrypting spaces.
					if (sDomainPassword != null && !sDomainPassword.trim().equals("")) {
						d = new DesEncrypter();
						sDomainPassword = d.encrypt(sDomainPassword);
					} else {
						// The stored value is reused exactly as the database returned it, without
						// encrypting it again.
						sDomainPassword = domainTable.getDomainUserPassword();
					}

					// Every other column comes from the form, so fields left empty on the form
					// overwrite the stored values.
					domainTable = new DomainTable(domainForm.getDomainId(), domainForm.getDomainName(),
							domainForm.getDomainServer(), new Long(domainForm.getDomainServerPort()),
							domainForm.getDomainUser(), sDomainPassword, domainForm.getDomainBaseSearch(), 
							domainForm.getUsernameTemplate(), domainForm.getDomainSpnego());
					domainTable.setUsernameMapping(domainForm.getUsernameMapping());
					domainTable.setFirstnameMapping(domainForm.getFirstnameMapping());
					domainTable.setLastnameMapping(domainForm.getLastnameMapping());
					domainTable.setEmailMapping(domainForm.getEmailMapping());
					domainTable.setMemberMapping(domainForm.getMemberMapping());
					domainTable.setMemberOfMapping(domainForm.getMemberOfMapping());
					domainTable.setNumberMapping(domainForm.getNumberMapping());
					dbm.changeDomain(domainTable);
					
					// auditSuccess is set only on this branch; both error branches leave it unset.
					request.setAttribute("auditSuccess", true);
				} else {
					I18N oMessage = new I18N(request);
					request.setAttribute("message", oMessage.getString("Podane_hasla_nie_sa_identyczne"));
					request.setAttribute("messageType", "error");
				}

				// The list is reloaded after success or error so the page shows the current rows.
				ArrayList alDomains = dbm.GetAllDomains();
				request.setAttribute("alDomains", alDomains);

				return mapping.findForward("showNewDomains");
			} // if (session.getAttribute("username") != null) 
		} // if (session != null)

		return mapping.findForward("disconnect");
	}
}
