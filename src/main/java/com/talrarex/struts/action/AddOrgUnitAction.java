package com.talrarex.struts.action;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;

/**
 * The check of an organizational unit before it is saved, as the pages that add and change units make it.
 */
public class AddOrgUnitAction extends Action {

	public static Logger log = Logger.getLogger(AddOrgUnitAction.class);

	/**
	 * Whether the unit may be saved (StructureService.validateOrganizationalUnit); where not, the
	 * reason is the request's error message.
	 */
	public boolean validate(HttpServletRequest request, OrganizationalUnit ou) {
		try {
			ServiceFactory.getStructureService().validateOrganizationalUnit(ou);
			return true;
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			request.setAttribute("message", e.getMessage());
			request.setAttribute("messageType", "error");
			return false;
		}
	}
}
