/*
 * Saves an edited e-mail notification definition for a workflow process and rebuilds the data of
 * the process notification page. A session holding a username is required; otherwise the request
 * goes to the disconnect forward. The definition is written only when id, name, subject, condition
 * and path are all non-blank. The page data (activities, variables and notification list) is
 * rebuilt either way from the process definition id. Any exception is logged and the page forward
 * is still returned, with whatever attributes were set before the failure.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.struts.form.NotificationForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ChangeNotificationAction extends Action 
{
	
	public static Logger log = Logger.getLogger(ChangeNotificationAction.class);

	public ChangeNotificationAction()
	{

	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		log.debug("****************************** ChangeNotificationAction *********************************");
		try
		{
			HttpSession session = request.getSession(false);
			if (session != null && session.getAttribute("username") != null)
			{
				NotificationForm notificationForm = (NotificationForm) form;
				DBManagement dbManagement = new DBManagement();

				String procTypeId = notificationForm.getProcDefId();
				String notificationId = notificationForm.getId();
				String notificationName = notificationForm.getName();
				String notificationSubject = notificationForm.getSubject();
				String notificationCondition = notificationForm.getCondition();
				String notificationVariable = notificationForm.getVariable();
				String notificationValue = notificationForm.getValue();
				String notificationPath = notificationForm.getPath();

				boolean bChangeNotificationDef = true;

				// Each check counts null or whitespace-only input as missing, while variable and
				// value are optional. A missing field skips the save silently, without an error
				// message.
				if (notificationId == null || notificationId.trim().compareToIgnoreCase("") == 0)
					bChangeNotificationDef = false;
				if (notificationName == null || notificationName.trim().compareToIgnoreCase("") == 0)
					bChangeNotificationDef = false;
				if (notificationSubject == null || notificationSubject.trim().compareToIgnoreCase("") == 0)
					bChangeNotificationDef = false;
				if (notificationCondition == null || notificationCondition.trim().compareToIgnoreCase("") == 0)
					bChangeNotificationDef = false;
				if (notificationPath == null || notificationPath.trim().compareToIgnoreCase("") == 0)
					bChangeNotificationDef = false;

				if (bChangeNotificationDef)
				{
					NotificationDefTable notificationDefTable = new NotificationDefTable(notificationName, notificationSubject, notificationPath, notificationCondition,
							notificationVariable, notificationValue);
					// dodanie adresata z formularza
					notificationDefTable.setRecipientPerformer(notificationForm.getRecipientPerformer());
					
					// The id must be numeric. A value such as "12a" throws NumberFormatException,
					// which lands in the outer catch, so nothing is saved and the page data is not
					// built.
					notificationDefTable.setId(Long.parseLong(notificationId));
					dbManagement.changeNotificationDef(notificationDefTable);
				}

				// If this lookup returns null, getActivities throws and the catch below handles
				// it.
				WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);

				// Each activity becomes an {id, name} pair, in the order the definition lists
				// them.
				Activities activities = wp.getActivities();
				ArrayList<String[]> alActi = new ArrayList<String[]>();
				for (int i = 0; i < activities.size(); i++)
				{
					Activity activity = (Activity) activities.get(i);
					alActi.add(new String[] { activity.getId(), activity.getName() });
				}

				ShowVariablesAction showVariablesAction = new ShowVariablesAction();
				ArrayList<ActivityVariable> alVars = showVariablesAction.GetVarablesForProcess(procTypeId);

				// The already loaded process object is passed in, so the notification info is
				// built from the same definition.
				ArrayList<NotificationInfo> alNotificationInfo = ProcessEmailNotificatonAction.getNotificationInfo(procTypeId, wp);

				request.setAttribute("alNotificationInfo", alNotificationInfo);
				request.setAttribute("procTypeId", procTypeId);
				request.setAttribute("activities", alActi);
				request.setAttribute("variables", alVars);

				// The success attributes follow the same flag as the save, so an unsaved
				// definition produces no message.
				if (bChangeNotificationDef)
				{
					request.setAttribute("auditSuccess", true);
					request.setAttribute("message", MessageHelper.getMessage("Powiadomienie_zostalo_zmienione"));
					request.setAttribute("messageType", "success");
				}

			}
			else
			{
				return mapping.findForward("disconnect");
			}

		}

		catch (Exception ex)
		{
			// The exception is only logged; no error message is placed on the request.
			log.error(ex.getMessage(), ex);
		}
		return mapping.findForward("processEmailNotification");
	}

}
