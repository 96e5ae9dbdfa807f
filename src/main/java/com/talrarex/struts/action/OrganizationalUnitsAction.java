package com.talrarex.struts.action;

import com.valdador.pwfl.util.FinderFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The page of the organizational units: all of them, with their higher units and directors' positions.
 */
public class OrganizationalUnitsAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("organizationalUnits", FinderFactory.getOrganizationalUnitFinder().getAll("higherOrganizationalUnit", "directorPosition"));
		return mapping.findForward("showOrganizationalUnits");
	}
}
