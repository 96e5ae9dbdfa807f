/*
 * Saves edits to one position from a Struts form, or adds a role to it when the request carries a
 * roleId. In the role case it calls EditPositionAction and forwards to "showNewRoles". Otherwise
 * it copies the trimmed name and symbol onto the loaded Position and passes it to
 * AddPositionAction.validate. If that passes, it resolves the organizational unit and higher
 * position from their ids and saves through StructureService. Success and error both end by
 * returning PositionsAction's result on the same mapping, form and request.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.PositionDataForm;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangePositionAction extends Action {

	/**
	 * Shared by all instances because it is static.
	 */
	public static Logger		log	= Logger.getLogger(ChangePositionAction.class);

	@SuppressWarnings("unused")
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		log.debug("******************************ChangePositionAction*********************");
	    try{		

			PositionDataForm positionDataForm = (PositionDataForm) form;

			RoleService roleService = ServiceFactory.getRoleService();
			String positionId = positionDataForm.getPositionId();
			String positionName = StringUtils.trim(positionDataForm.getPositionName());
			String positionSymbol = StringUtils.trim(positionDataForm.getPositionSymbol());
			String positionHigherPositionId = positionDataForm.getPositionHigherPosition();
			String positionOrganizationalUnitId = positionDataForm.getPositionOrganizationalUnit();

			String newRoleId = request.getParameter("roleId");
			// A blank or absent roleId gives null, which picks the field-update path below.
			Long roleId = readLong(newRoleId);

			Long ouId = readLong(positionOrganizationalUnitId);
			Long hpId = readLong(positionHigherPositionId);

			StructureService ps = ServiceFactory.getStructureService();
		   
			// A null or non-numeric position id throws NumberFormatException here, which the catch
			// below turns into an error message.
			long pId = new Long(positionId).longValue();
			Position position = ps.getPosition(pId, new String[] { "user" });
			// The role path returns early, so name, symbol and hierarchy edits in the same submit
			// are not saved.
			if (roleId != null) {
				roleService.addRole(position.getId(), roleId);
				EditPositionAction epa = new EditPositionAction();
				epa.execute(mapping, positionDataForm, request, response);
				request.setAttribute("auditSuccess", true);
				return mapping.findForward("showNewRoles");
			}

			// UPDATE STANOWISKA
			AddPositionAction apa = new AddPositionAction();
			// Name and symbol go onto the position before validation because validate reads them
			// from the Position object.
			position.setName(positionName);
			position.setSymbol(positionSymbol);

			boolean suc = apa.validate(request, position);

			if (suc) {
				position.setName(positionName);
				position.setSymbol(positionSymbol);

				// A blank unit or higher-position id in the form clears the link rather than
				// keeping the old value.
				if (ouId == null) {
					position.setOrganizationalUnit(null);
				} else {
					position.setOrganizationalUnit(ps.getOrganizationalUnit(ouId));
				}

				if (hpId == null) {
					position.setHigherPosition(null);
				} else {
					position.setHigherPosition(ps.getPosition(hpId));
				}

				ps.updatePosition(position);

				request.setAttribute("message", MessageHelper.getMessage("Zmiany_zostaly_zapisane_pomyslnie"));
				request.setAttribute("messageType", "success");
				request.setAttribute("auditSuccess", true);
			}
			}catch (Exception e) {
			    log.error(e.getMessage(), e);
			    request.setAttribute("message", e.getMessage());
			    request.setAttribute("messageType", "error");
		}
		// Reached after both a successful update and a caught exception, so the positions view is
		// rebuilt either way.
		PositionsAction positionsAction = new PositionsAction();
		return positionsAction.execute(mapping, form, request, response);
	}

	/**
	 * Blank strings map to null, so " " gives null and "12" gives 12; non-numeric text throws
	 * NumberFormatException.
	 */
	private Long readLong(String str) {
		if (StringUtils.isNotBlank(str)) {
			return new Long(str);
		} else {
			return null;
		}
	}
}
