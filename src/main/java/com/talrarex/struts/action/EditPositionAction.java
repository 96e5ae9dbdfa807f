/*
 * Fills the position form from the stored position before the edit page shows it. execute reads
 * the form's positionId, loads that position, writes four of its values back into the same form,
 * and hands the position itself to the page under "position".
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.PositionDataForm;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The position's edit screen: the form's position with its holder, unit, higher position and
 * roles, and the form filled from it.
 */
public class EditPositionAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		PositionDataForm positionDataForm = (PositionDataForm) form;
		// Long.valueOf throws NumberFormatException if the form's positionId is not a decimal
		// number, so execute then ends in that exception and no page is shown.
		Position position = ServiceFactory.getStructureService().getPosition(Long.valueOf(positionDataForm.getPositionId()),
				"user", "organizationalUnit", "higherPosition", "roles");
		positionDataForm.setPositionName(position.getName());
		positionDataForm.setPositionSymbol(position.getSymbol());
		// A missing higher position becomes the empty string, so the form field is never null;
		// otherwise it gets the id as text, e.g. id 12 gives "12". The unit on the next line
		// follows the same rule.
		positionDataForm.setPositionHigherPosition(position.getHigherPosition() == null ? "" : String.valueOf(position.getHigherPosition().getId()));
		positionDataForm.setPositionOrganizationalUnit(
				position.getOrganizationalUnit() == null ? "" : String.valueOf(position.getOrganizationalUnit().getId()));
		request.setAttribute("position", position);
		return mapping.findForward("showNewRoles");
	}
}
