package com.talrarex.struts.action;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The activity page (ProcesActivity.do?activityId=...&processKey=..., the link that the views and
 * search results give to an activity): the session's user opens the activity of the process, and
 * the page shows it with its variables; where the user may not open it (not assigned, completed,
 * suspended), the page says why.
 */
public class ProcesActivityAction extends Action
{
	public static Logger log = Logger.getLogger(ProcesActivityAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String processId = request.getParameter("processKey");
		String activityId = request.getParameter("activityId");
		HttpSession session = request.getSession(false);
		String userName = session == null ? null : (String) session.getAttribute("username");
		try
		{
			ActivityService activityService = ServiceFactory.getActivityService();
			activityService.openActivity(userName, processId, activityId);
			request.setAttribute("activity", activityService.getActivity(processId, activityId));
			request.setAttribute("variables", activityService.getActivityContext(processId, activityId));
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			request.setAttribute("error", e.getMessage());
		}
		return mapping.findForward("showActivity");
	}
}
