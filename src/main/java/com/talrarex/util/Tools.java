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
	 * Makes a PDF from the XML template of the id, stores it in the document class of the id, attached to the
	 * process and activity, and appends its file id to the process variable "DocIds" where the process has one.
	 * The template is an element whose children are "paragraph" elements and "table" elements of "row" elements
	 * of "cell" elements. A text names a value between two "@": a process variable by its id, a value of a data
	 * source as source.name (e.g. @movex.EGACAM@). A row with repeat="true" is written once for each value of
	 * its variables, whose values are joined by ";"; a table with header="true" repeats its first row on each
	 * page.
	 */
	public static void AddDocumentFromXMLTemplate(SharkTransaction t, String processId, String activityId, String sDocClassId,
			String sTemplateId, String sDescription, Map<String, Map<String, Object>> dataSourcesMap, String sUserName) throws Exception
	{
		com.talrarex.database.DocumentTemplateTable template = new com.talrarex.database.DBManagement().getDocumentTemplate(sTemplateId);
		Map<String, Object> context = com.talrarex.CUF.util.extension.SharkClientFunctions.getProcessContextMap(t, processId);
		Map<String, Object> values = new java.util.HashMap<>(context);
		if (dataSourcesMap != null)
		{
			dataSourcesMap.forEach((source, sourceValues) -> sourceValues.forEach((name, value) -> values.put(source + "." + name, value)));
		}
		byte[] report = XMLTemplateToPdf(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.File(template.getTemplatePath())).getDocumentElement(), values);
		com.valdador.pwfl.archive.util.DocumentDefinition definition = new com.valdador.pwfl.archive.util.DocumentDefinition();
		definition.setDocumentClassId(Long.valueOf(sDocClassId));
		definition.setFileName(template.getTemplateName() + ".pdf");
		definition.setDescription(sDescription);
		definition.setInputStream(new java.io.ByteArrayInputStream(report));
		definition.setUserName(sUserName);
		definition.setProcessId(processId);
		definition.setActivityId(activityId);
		Long fileId = com.valdador.pwfl.util.ServiceFactory.getDocumentService().addDocument(definition).getFile().getId();
		if (context.containsKey("DocIds"))
		{
			String sDocIds = context.get("DocIds") == null ? "" : context.get("DocIds").toString().trim();
			com.talrarex.CUF.util.extension.SharkClientFunctions.setProcessContextMap(t, processId,
					Map.of("DocIds", sDocIds.isEmpty() ? fileId.toString() : sDocIds + "," + fileId));
		}
	}

	/**
	 * The PDF of the template's root element (see AddDocumentFromXMLTemplate), its texts filled from the values.
	 */
	public static byte[] XMLTemplateToPdf(org.w3c.dom.Element root, Map<String, Object> values) throws Exception
	{
		com.lowagie.text.Font font = new com.lowagie.text.Font(com.lowagie.text.pdf.BaseFont.createFont(com.lowagie.text.pdf.BaseFont.HELVETICA,
				com.lowagie.text.pdf.BaseFont.CP1250, com.lowagie.text.pdf.BaseFont.NOT_EMBEDDED), 10);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		com.lowagie.text.Document pdf = new com.lowagie.text.Document();
		com.lowagie.text.pdf.PdfWriter.getInstance(pdf, out);
		pdf.open();
		for (org.w3c.dom.Element element : templateChildren(root, null))
		{
			if (element.getTagName().equals("paragraph"))
			{
				pdf.add(new com.lowagie.text.Paragraph(fillTemplateText(element.getTextContent(), values, null), font));
			}
			else if (element.getTagName().equals("table"))
			{
				java.util.List<org.w3c.dom.Element> rows = templateChildren(element, "row");
				int iColumns = 1;
				for (org.w3c.dom.Element row : rows)
				{
					iColumns = Math.max(iColumns, templateChildren(row, "cell").size());
				}
				com.lowagie.text.pdf.PdfPTable table = new com.lowagie.text.pdf.PdfPTable(iColumns);
				table.setWidthPercentage(100);
				table.setHeaderRows("true".equals(element.getAttribute("header")) && !rows.isEmpty() ? 1 : 0);
				for (org.w3c.dom.Element row : rows)
				{
					java.util.List<Map<String, String>> lines = java.util.Collections.singletonList(null);
					if ("true".equals(row.getAttribute("repeat")))
					{
						java.util.Set<String> names = new java.util.LinkedHashSet<>();
						java.util.regex.Matcher matcher = TEMPLATE_VALUE.matcher(row.getTextContent());
						while (matcher.find())
						{
							names.add(matcher.group(1));
						}
						lines = com.talrarex.CUF.util.extension.DynamicTableFunctions.convertFromMapToListOfMaps(values, names.toArray(new String[0]));
					}
					java.util.List<org.w3c.dom.Element> cells = templateChildren(row, "cell");
					for (Map<String, String> line : lines)
					{
						for (int i = 0; i < iColumns; i++)
						{
							table.addCell(new com.lowagie.text.Phrase(i < cells.size() ? fillTemplateText(cells.get(i).getTextContent(), values, line) : "", font));
						}
					}
				}
				pdf.add(table);
			}
		}
		pdf.close();
		return out.toByteArray();
	}

	private static final java.util.regex.Pattern TEMPLATE_VALUE = java.util.regex.Pattern.compile("@([\\w.]+)@");

	private static java.util.List<org.w3c.dom.Element> templateChildren(org.w3c.dom.Element parent, String sTagName)
	{
		java.util.List<org.w3c.dom.Element> children = new java.util.ArrayList<>();
		for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof org.w3c.dom.Element child && (sTagName == null || child.getTagName().equals(sTagName)))
			{
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * Each named value of the text from the row of a repeated row first, else from the values; a name that
	 * neither holds stays as written.
	 */
	private static String fillTemplateText(String sText, Map<String, Object> values, Map<String, String> line)
	{
		java.util.regex.Matcher matcher = TEMPLATE_VALUE.matcher(sText.trim());
		StringBuilder result = new StringBuilder();
		while (matcher.find())
		{
			String sName = matcher.group(1);
			Object value = line != null && line.containsKey(sName) ? line.get(sName) : values.containsKey(sName) ? values.get(sName) : matcher.group();
			matcher.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(result);
		return result.toString();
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
