package com.talrarex.util;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.lang.reflect.Method;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.activation.MimetypesFileTypeMap;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Small helpers shared by the actions, servlets and workflow tools.
 */
public class Tools
{
	public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

	public static boolean isNullOrEmpty(String sValue)
	{
		return sValue == null || sValue.isEmpty();
	}

	/**
	 * The user's first and last name; the login itself when there is no such user.
	 */
	public static String GetRealUserName(String sUserName)
	{
		User user = FinderFactory.getUserFinder().findByUserName(sUserName);
		return user == null ? sUserName : user.getFullName();
	}

	public static String encodeStringBase64(String sValue)
	{
		return Base64.getEncoder().encodeToString(sValue.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads again as UTF-8 a request parameter that was decoded as ISO-8859-1.
	 */
	public static String decodeJavaUTF8String(String sValue)
	{
		return sValue == null ? null : new String(sValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/**
	 * Whether the type's static valueOf(String) accepts the value, e.g. "12" for Long.class.
	 */
	public static boolean isParseableToType(String sValue, Class<?> type)
	{
		try
		{
			Method valueOf = type.getMethod("valueOf", String.class);
			valueOf.invoke(null, sValue);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * A date written yyyy-MM-dd, in the form that Date.parse reads: yyyy/MM/dd.
	 */
	public static String FormatDateString(String sDate)
	{
		return sDate.replace('-', '/');
	}

	/**
	 * The numeric code under which the legacy tables keep a state: processes count even from
	 * 1000000, activities odd from 1000001, in the order of ActivityState (open.running first,
	 * then not started, suspended, completed, terminated, aborted).
	 */
	public static int GetStateCode(String sSharkState, boolean bProcess)
	{
		int index = STATE_ORDER.indexOf(ActivityState.getState(sSharkState));
		return (bProcess ? 1000000 : 1000001) + 2 * index;
	}

	/**
	 * The display name of a process (bProcess) or activity state given by its numeric code: the
	 * message of the engine's state name.
	 */
	public static String ChangeStateName(int iState, boolean bProcess)
	{
		int index = (iState - (bProcess ? 1000000 : 1000001)) / 2;
		return MessageHelper.getMessage(STATE_ORDER.get(index).getSharkState());
	}

	private static final java.util.List<ActivityState> STATE_ORDER = java.util.List.of(ActivityState.RUNNING,
			ActivityState.NOT_STARTED, ActivityState.SUSPENDED, ActivityState.COMPLETED, ActivityState.TERMINATED,
			ActivityState.ABORTED);

	/**
	 * Fills the variables that every new process may declare: "Initiator" with the user who
	 * creates it and "ProccessId" with its id. A variable that the definition does not declare is
	 * left out.
	 */
	@SuppressWarnings("unchecked")
	public static void SetDefaultVariablesForCreateProcess(SharkTransaction sharkTransaction, String sUserName,
			WfProcess process, String sProcessDefId, Package pack) throws Exception
	{
		Map<String, Object> variables = pack.getWorkflowProcess(sProcessDefId).getAllVariables();
		Map<String, Object> context = process.process_context(sharkTransaction);
		if (variables.containsKey("Initiator"))
		{
			context.put("Initiator", sUserName);
		}
		if (variables.containsKey("ProccessId"))
		{
			context.put("ProccessId", process.key(sharkTransaction));
		}
		process.set_process_context(sharkTransaction, context);
	}

	/**
	 * Tells the users given an activity: each notification of the activity (pm_nt_procact) that
	 * goes to its performers is sent, its template filled with the process and activity ids, to
	 * those of them who have an e-mail address.
	 */
	public static void sendNotifications(SharkTransaction transaction, String processId, String activityId,
			java.util.List<String> assignments)
	{
		String processDefId = SharkFunctions.getProcessDefId(transaction, processId);
		String activityDefId = SharkFunctions.getActivityDefId(transaction, processId, activityId);
		java.util.List<com.talrarex.database.notifications.NotificationDefTable> notifications = com.talrarex.database.hibernate.HibernateUtil
				.getSession().createQuery("select d from NotificationDefTable d, NotificationProcActTable a"
						+ " where str(d.id) = a.notificationDefId and a.processDefId = :process and a.activityDefId = :activity"
						+ " and d.recipientPerformer = true", com.talrarex.database.notifications.NotificationDefTable.class)
				.setParameter("process", processDefId).setParameter("activity", activityDefId).list();
		java.util.List<String> emails = new java.util.ArrayList<>();
		for (String username : assignments)
		{
			User user = com.valdador.pwfl.util.ServiceFactory.getUserService().getUser(username);
			if (user != null && !isNullOrEmpty(user.getEmail()))
			{
				emails.add(user.getEmail());
			}
		}
		for (com.talrarex.database.notifications.NotificationDefTable notification : notifications)
		{
			if (emails.isEmpty())
			{
				return;
			}
			try (java.io.InputStream template = new java.io.FileInputStream(notification.getTemplatePath()))
			{
				com.valdador.pwfl.util.SpringContext.getBean(com.valdador.pwfl.administration.email.EmailService.class)
						.send(com.valdador.pwfl.administration.email.EmailMessage.builder().recipients(emails)
								.subject(notification.getSubject()).templateInputStream(template)
								.params(Map.of("@processId@", processId, "@activityId@", activityId)).isHtml(true).build());
			}
			catch (java.io.IOException e)
			{
				throw new IllegalStateException("Cannot read the notification template " + notification.getTemplatePath(), e);
			}
		}
	}

	/**
	 * The full path of the directory of the document class of the id (its device's path and its
	 * directories, as the archive storage names them), ending with a separator.
	 */
	public static String GetFullDirPath(String sDocClassId)
	{
		com.valdador.pwfl.archive.DocumentClass documentClass = com.valdador.pwfl.util.ServiceFactory.getDocumentClassService()
				.get(Long.valueOf(sDocClassId), "directory");
		return com.valdador.pwfl.util.SpringContext.getBean(com.valdador.pwfl.archive.ArchiveStorageService.class)
				.getDirectoryPath(documentClass.getDirectory()) + "/";
	}
}
