package com.talrarex.struts.action;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;

/**
 * Adding a position: the check of its data that the position screens share.
 */
public class AddPositionAction extends Action {

	public static Logger log = Logger.getLogger(AddPositionAction.class);

	/**
	 * Whether the position may be saved (StructureService.validatePosition: a name and a symbol, a
	 * new position's symbol unused, the higher position existing); where not, the reason is the
	 * request's error message.
	 */
	public boolean validate(HttpServletRequest request, Position position) {
		try {
			ServiceFactory.getStructureService().validatePosition(position);
			return true;
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			request.setAttribute("message", e.getMessage());
			request.setAttribute("messageType", "error");
			return false;
		}
	}
}
