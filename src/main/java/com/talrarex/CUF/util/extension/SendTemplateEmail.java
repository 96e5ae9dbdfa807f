package com.talrarex.CUF.util.extension;

import com.valdador.cuf.mail.SystemMailConfiguration;
import com.valdador.cuf.mail.TemplateMailContent;
import com.valdador.cuf.util.CufComponentFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Sends a template mail about an activity through the program's mail settings: the template file's
 * text with each @name@ replaced by the activity's variable of that name, to each address of the
 * list (separated by ';' or ','), with the files attached.
 */
public class SendTemplateEmail {

	public static void Send(String emails, String templatePath, String subject, String activityId, String processId,
			SharkTransaction st, List<String> attachments) throws Exception {
		Map<String, String> variables = new HashMap<String, String>();
		SharkClientFunctions.getActivityContextMap(st, processId, activityId)
				.forEach((name, value) -> variables.put(name, value == null ? null : String.valueOf(value)));
		TemplateMailContent content = new TemplateMailContent();
		content.setSubject(subject);
		content.setTemplatePath(templatePath);
		content.setVariables(variables);
		content.setAttachments(attachments);
		CufComponentFactory.getMailSender().send(SystemMailConfiguration.getInstance(), content,
				Arrays.asList(emails.trim().split("\\s*[;,]\\s*")));
	}
}
