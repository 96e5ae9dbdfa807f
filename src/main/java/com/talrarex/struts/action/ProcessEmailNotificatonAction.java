/*
 * Builds the rows of a process definition's notification list from three Hibernate tables. First
 * it reads the bindings of notifications to activities and groups them by notification id. Then it
 * loads each notification's definition and recipients and flattens them into one NotificationInfo
 * of display strings. The WorkflowProcess is used only to show a condition variable by its name,
 * and all queries run on the one session taken at the start.
 */
package com.talrarex.struts.action;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.util.NotificationInfo;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.struts.action.Action;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;

/**
 * The e-mail notifications of a process definition, as its notifications page lists them.
 */
public class ProcessEmailNotificatonAction extends Action
{
	/**
	 * The notifications bound to the definition's activities (pm_nt_procact), in the order they were
	 * bound: each with its activities (joined with ","), its recipients ("type: value", joined with
	 * "; "), and its condition as stored and as shown (the type translated, the variable by its name
	 * in the definition).
	 */
	public static ArrayList<NotificationInfo> getNotificationInfo(String sProcTypeId, WorkflowProcess wp)
	{
		Session session = HibernateUtil.getSession();
		// LinkedHashMap keeps the order in which each notification is first bound. E.g. bindings
		// (n1,A), (n2,B), (n1,C) give n1→[A,C] and n2→[B], so n1 is listed first with activities
		// "A,C".
		Map<String, List<String>> activitiesByNotification = new LinkedHashMap<String, List<String>>();
		for (NotificationProcActTable procAct : session.createQuery("from NotificationProcActTable where processDefId = :process order by id",
				NotificationProcActTable.class).setParameter("process", sProcTypeId).list())
		{
			activitiesByNotification.computeIfAbsent(procAct.getNotificationDefId(), id -> new ArrayList<String>()).add(procAct.getActivityDefId());
		}
		ArrayList<NotificationInfo> alNotificationInfo = new ArrayList<NotificationInfo>();
		for (Map.Entry<String, List<String>> entry : activitiesByNotification.entrySet())
		{
			// The notification id is held as a string in the bindings and must parse as a long, or
			// Long.valueOf throws. A binding whose definition is not found is skipped, so it does
			// not fail the whole list.
			NotificationDefTable notification = session.get(NotificationDefTable.class, Long.valueOf(entry.getKey()));
			if (notification == null)
			{
				continue;
			}
			NotificationInfo info = new NotificationInfo();
			info.setM_sNotificationDefId(entry.getKey());
			info.setM_sNotificationDefName(notification.getName());
			info.setM_sNotificationDefSubject(notification.getSubject());
			info.setM_sNotificationDefTemplatePath(notification.getTemplatePath());
			info.setM_sNotificationDefConditionType(notification.getConditionType());
			// A null condition type is shown as an empty string and is not looked up as a message
			// key.
			info.setM_sNotificationDefConditionTypeDisp(notification.getConditionType() == null ? "" : MessageHelper.getMessage(notification.getConditionType()));
			info.setM_sNotificationDefConditionVarName(notification.getConditionVarName());
			// The variable is looked up among this definition's data fields. When there is no such
			// field, the shown name is empty while the stored name is still kept.
			DataField dataField = notification.getConditionVarName() == null ? null : wp.getDataField(notification.getConditionVarName());
			info.setM_sNotificationDefConditionVarNameDisp(dataField == null ? "" : dataField.getName());
			info.setM_sNotificationDefConditionVal(notification.getConditionVal());
			info.setM_sNotificationDefConditionValDisp(notification.getConditionVal());
			info.setM_sNotificationDefActivityDefIds(String.join(",", entry.getValue()));
			// Recipients come in id order, and no recipients give an empty string; e.g. rows X/1
			// and Y/2 give "X: 1; Y: 2".
			info.setM_sNotificationDefRecipients(session.createQuery("from NotificationRecipientTable where notificationDefId = :id order by id",
					NotificationRecipientTable.class).setParameter("id", entry.getKey()).list().stream()
					.map(recipient -> recipient.getRecipientType() + ": " + recipient.getRecipientVal()).collect(Collectors.joining("; ")));
			// Each of the three flags is passed on as its String.valueOf text, e.g. "true" or
			// "false".
			info.setM_sNotificationDefRecipientPerformer(String.valueOf(notification.getRecipientPerformer()));
			info.setM_sNotificationDefDontSendOnWeekends(String.valueOf(notification.getDontSendOnWeekends()));
			info.setM_sNotificationDefDontSendOnHolidaysAndDaysOff(String.valueOf(notification.getDontSendOnHolidaysAndDaysOff()));
			alNotificationInfo.add(info);
		}
		return alNotificationInfo;
	}
}
