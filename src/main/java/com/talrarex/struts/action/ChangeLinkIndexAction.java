/*
 * Updates a link index from the submitted form and redisplays the index list of the form's link.
 * The row is found by the form's index id and rewritten in place. The audit flag and success
 * message are set only when that row exists, so an unknown id just reloads the list.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.struts.form.IndexForm;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeLinkIndexAction extends Action 
{

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		IndexForm indexForm = (IndexForm) form;
		DBManagement dbm = new DBManagement();

		String indexId = indexForm.getIndexId();
		LinkIndexTable index = dbm.getLinkIndex(indexId);
		if (index != null)
		{
			index.setLinkIndexTable(new Long(indexForm.getLinkId()), indexForm.getIndexName(), indexForm.getIndexDescription(), indexForm.getIndexType(), indexForm
					.getIndexValue());
			dbm.changeLinkIndex(index);
			request.setAttribute("auditSuccess", true);
		}

		LinkIndeciesAction linkIndeciesAction = new LinkIndeciesAction();
		// The list is reloaded after the save, so it reflects the stored values. It uses the
		// form's link id even when no row was found.
		ArrayList alIndecies = linkIndeciesAction.GetIndecies(request, indexForm.getLinkId());

		request.setAttribute("alIndecies", alIndecies);

		if (index != null)
		{
			request.setAttribute("message", MessageHelper.getMessage("Indeks_zostal_zmieniony"));
			request.setAttribute("messageType", "success");
		}

		return mapping.findForward("showNewLinkIndecies");

	}

}
