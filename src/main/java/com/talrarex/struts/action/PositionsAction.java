/*
 * Puts the position finder's getAll result, loaded with the three named relations, into the
 * request under "positions" and forwards to showPositions. It reads nothing from the form or the
 * request.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.util.FinderFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The list of positions, with their holders, units and higher positions.
 */
public class PositionsAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("positions", FinderFactory.getPositionFinder().getAll("user", "organizationalUnit", "higherPosition"));
		return mapping.findForward("showPositions");
	}
}
