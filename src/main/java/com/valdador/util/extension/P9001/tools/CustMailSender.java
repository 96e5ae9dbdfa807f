/*
 * Sends one templated e-mail about a workflow process to a list of users. The constructor resolves
 * everything up front: user names to addresses, a template name to its path (throwing if it is
 * absent), the process context to string variables, and a default link to the process history
 * page. Callers may then replace recipients or attachments, add variables, or point the link at
 * the latest activity of a definition. sendMessages then passes all of it to the shared mail
 * sender.
 */
package com.valdador.util.extension.P9001.tools;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.SystemMailConfiguration;
import com.valdador.cuf.mail.TemplateMailContent;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class CustMailSender {

	private static Logger log = Logger.getLogger(CustMailSender.class);

    /**
     * Read once from the system-wide configuration when the object is created.
     */
    private MailConfiguration mailConfiguration = SystemMailConfiguration.getInstance();

    private String sSubject;

	private String sTemplatePath;
	private String sProcessId;

	private String sCustHistoryLink;

	private List<String> lAttachmentPaths = new ArrayList<>();

	private List<String> lMailAdresses = null;
	private Map<String, String> mMailValues = null;

	/**
	 * Replaces the addresses resolved in the constructor.
	 */
	public void setiMailAdresses(List<String> iMailAdresses) {
		this.lMailAdresses = iMailAdresses;
	}

	public void setlAttachmentPaths(List<String> lAttachmentPaths) {
		this.lAttachmentPaths = lAttachmentPaths;
	}


	/**
	 * Merges into the process variables, where an existing key is overwritten and a null map does
	 * nothing.
	 */
	public void setmExtraMailValues(Map<String, String> mExtraMailValues) {
		if(mExtraMailValues != null) {
			for(String sKey: mExtraMailValues.keySet()) {
				mMailValues.put(sKey, mExtraMailValues.get(sKey));
			}
		}
	}

	/**
	 * sProcessId is assigned before the helpers run because the history link is built from it.
	 */
	public CustMailSender(List<String> iUserIds, String sSubject, String sTemplateTableMailName, String sProcessId) throws Exception{
		log.debug("Rozpoczynam konstruowanie obiektu");
		this.sSubject = sSubject;
		this.sProcessId = sProcessId;

		lMailAdresses = getEmailsByUsersIds(iUserIds);
		sTemplatePath = getPathByDocumentTemplateTableName(sTemplateTableMailName);
		mMailValues = getmMailValuesFormProcess(sProcessId);
		sCustHistoryLink = getHistoryProcessLink();
	}


	/**
	 * Unknown user names are skipped, so the list may be shorter than the input, and a found
	 * user's address is added even if it is null.
	 */
	private static List<String> getEmailsByUsersIds(List<String> userIds) {
		List<String> usersMails =  new ArrayList<String>();
		UserFinder userFinder = FinderFactory.getUserFinder();
		for (String userId : userIds) {
			User user = userFinder.findByUserName(userId);
			if(user != null) {
				usersMails.add(user.getEmail());
			}
		}
		return usersMails;

	}

	private String getPathByDocumentTemplateTableName(String documentTeamplateTableName) throws Exception {
		DocumentTemplateService documentTemplateService = ServiceFactory.getDocumentTemplateService();
		DocumentTemplateTable dtt = documentTemplateService.getByName(documentTeamplateTableName);
		if(dtt != null) {
			return dtt.getTemplatePath();
		} else {
			throw  new Exception("Szablon o nazwie " + documentTeamplateTableName +" nie istnieje");
		}
	}

	/**
	 * Null process values become empty strings via parseToMapStringValues.
	 */
	private Map<String, String> getmMailValuesFormProcess(String sProcessId) {
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mObjectProcessMap = processService.getProcessContext(sProcessId);
		return parseToMapStringValues(mObjectProcessMap);
	}

	/**
	 * Tries the ids in the order given and stops at the first one with any activity in the
	 * process. If none has one, the process-history link stays. Example: with ids A and B where
	 * only B ran, the link points to B's latest activity.
	 */
	public void setHistoryActivityLinkToProcess(String... sActivityDefIds) {
		Activity lastActivity = null;
		for(String sActivityDefId: sActivityDefIds) {
			lastActivity = this.getLastActivityByProcesIdAndActivityDefinitionId(sActivityDefId);
			if(lastActivity != null) {
				sCustHistoryLink = getHistoryActivityLink(lastActivity.getActivityId());
				break;
			}
		}
	}

	/**
	 * Returns the matching activity with the latest start time, keeping the earlier-listed one on
	 * a tie, or null when none matches. Each call reloads all activities of the process.
	 */
	private Activity getLastActivityByProcesIdAndActivityDefinitionId(String sActivityDefId) {
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		List<Activity> activitis = activityFinder.findByProcessId(sProcessId);
		Activity result = null;
		for(Activity activity:activitis) {
			if(result == null && activity.getActivityDefinitionId().equals(sActivityDefId)) {
				result = activity;
				continue;
			} else if(activity.getActivityDefinitionId().equals(sActivityDefId)) {
				if(result.getStartedTime().getTime() < activity.getStartedTime().getTime()) {
					result = activity;
				}
			}
		}
		return result;
	}

	/**
	 * Both link builders append to the HTTPLink base from the workflow engine properties and wrap
	 * the URL in an HTML anchor.
	 */
	private String getHistoryActivityLink(String sActivityId) {
		String result = Shark.getInstance().getProperties().getProperty("HTTPLink");
		 result+="/ShowDetailHistory.do?ProcessId=" + sProcessId  + "&histActivityId=" + sActivityId;
		 result = "<a LINK href=\"" + result + "\">Szczegóły</a>";
		 return result;
	}

	private String getHistoryProcessLink() {
		String result = Shark.getInstance().getProperties().getProperty("HTTPLink");
		 result+="/ShowProcessHistory.do?ProcessId=" + sProcessId;
		 result = "<a LINK href=\"" + result + "\">Szczegóły</a>";
		 return result;
	}

	private void logMailValues() {
		log.debug("sSubject: " + sSubject);
		log.debug("sTemplatePath: " + sTemplatePath);
		log.debug("sProcessId: " + sProcessId);
		log.debug("sSubject: " + sSubject);
		logListValues("lAttachmentPaths",lAttachmentPaths);
		logListValues("iMailAdresses",lMailAdresses);
	}

	private void logListValues(String sName, List<String> lToDisplay) {
		if(lToDisplay == null) {
			log.debug(sName + ": null");
		} else {
			StringBuffer sbLogResult = new StringBuffer(sName + ": ");
			for(String value:lToDisplay) {
				sbLogResult.append(" " + value);
			}
			log.debug(sbLogResult.toString());
		}
	}

	/**
	 * The map itself must be non-null. Null values become empty strings and all others use
	 * toString.
	 */
	public static Map<String, String> parseToMapStringValues(Map<String, Object> toParse) {
		Map<String, String> result = new HashMap<String, String>();
		for(String id: toParse.keySet()) {
			if(toParse.get(id) == null) {
				result.put(id, "");
				continue;
			}
			result.put(id, toParse.get(id).toString());
		}
		return result;
	}

    /**
     * The variables are copied so custHistoryLink is never stored in mMailValues. Any failure
     * while sending is logged and swallowed, so a failed send does not reach the caller despite
     * the throws clause.
     */
    public void sendMessages() throws Exception{

		log.debug("Rozpoczynam wysyłanie wiadomości");

		logMailValues();

		try {

			Map<String, String>  mLink =  new HashMap<String, String>(mMailValues);
			mLink.put("custHistoryLink", sCustHistoryLink);

			log.debug("Rozpoczyname wysyłanie wiadomości");
            TemplateMailContent content = new TemplateMailContent();

            content.setAttachments(lAttachmentPaths);
            content.setSubject(sSubject);
            content.setTemplatePath(sTemplatePath);
            content.setVariables(mLink);

            MailSender mailSender = CufComponentFactory.getMailSender();
            mailSender.send(mailConfiguration, content, lMailAdresses);
			log.debug("Wiadomoci zostały wysłane");

		} catch (Exception ex) {
			log.error("Nie poiodło się wysyłanie wiadomości");
			log.error(ex.getMessage(),ex);
		}

	}

}
