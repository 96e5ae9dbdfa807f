/*
 * Sends a templated notification mail for a workflow activity. The execute entry point builds a
 * template key from the process and activity ids, then reads three tables keyed by it: the
 * template row (subject and template path), the recipient rows, and the variable rows. Recipient
 * rows are turned into user logins, and excluded users are removed only after every row is
 * processed. Variable values are filled from the process context, and wyslijPowiadomienie turns
 * the logins into distinct e-mail addresses. It sends one mail, using SMTP settings read from the
 * Shark engine properties.
 */
package com.talrarex.util.extension.P0047.mailTemplate;

import com.talrarex.util.UsersManagement;
import com.talrarex.util.extension.P0047.Tools.DataTools.OUData;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.TemplateMailContent;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class P0047MailTemplate 
{
	private static Logger log = Logger.getLogger(P0047MailTemplate.class);
	
	/**
	 * Each AppParameter's the_value is cast to String, so every argument must carry a String. Any
	 * exception is logged and rethrown, but mail-sending failures never get here because
	 * wyslijPowiadomienie handles them itself.
	 */
	public static void execute(AppParameter transaction, AppParameter s_activityid, AppParameter s_processid, AppParameter s_wykonawca) throws Exception 
	{
		
		String sWykonawca = (String) s_wykonawca.the_value;
		String sProcessId = (String)s_processid.the_value;
		try
		{
			//pobieramy klucz szablonu maila 
			String klucz_default = (String) s_activityid.the_value;
			
			// Keeps what follows the process id and its separator in the activity id. Example:
			// process "x_42" and activity "x_42_send" give lastIndexOf 0, index 0+4+1=5, so the
			// result is "send". If the process id is absent, lastIndexOf is -1 and the index
			// becomes the process id length.
			int index = klucz_default.lastIndexOf(sProcessId);
			index = index +sProcessId.length()+ 1;
			klucz_default = klucz_default.substring(index);
			log.debug("klucz: "+klucz_default);
			
			// Drops the process id up to its first underscore: "x_42" gives "42", so the key
			// becomes "42_send". With no underscore, indexOf is -1 and the whole id is kept.
			index = sProcessId.indexOf("_");
			String sTemp = sProcessId.substring(index+1);
			
			String klucz = sTemp.concat("_").concat(klucz_default);
			log.debug("klucz: "+klucz);
			
			Map<String, Object> map = getMailTemplate(klucz);
			if(map!=null)
			{
				String sSciezkaSzablonu = (String) map.get("mt_path");
				String sTematMaila = (String) map.get("mt_subject");
				
				// A null list means the key has no recipient rows, and then no mail is sent.
				List<String> usersList = getRecipientList(klucz, sWykonawca);
				if(usersList!= null)
				{
					// This may return null when the key has no variable rows, and that null is
					// passed on as the template variables.
					HashMap<String, String> sZmienne = getVariableListFromDB(sProcessId, klucz);
					wyslijPowiadomienie(usersList, sSciezkaSzablonu, sTematMaila, sZmienne);
				}
			}
			else
			{
				log.debug("nie znaleziono szablonu email");
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			throw e;
		}
		
	}
	
	/**
	 * Every exception is caught and logged here, so a failed lookup or send does not fail the
	 * workflow step.
	 */
	private static void wyslijPowiadomienie (List<String> userids, String templatePath, String subject, Map<String, String> putInTemplateMap)
	{
		try
		{
			MailSender sender = CufComponentFactory.getMailSender();
     		MailConfiguration cfg = new MailConfiguration ();
     		// SMTP settings are read from the Shark engine properties on every call rather than
     		// cached. The auth flag parses as false unless the property is "true", ignoring case.
     		cfg.setHost(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPMailServer"));
     		log.debug("sender host: " + cfg.getHost());
     		cfg.setSmtpPort(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo"));
     		cfg.setSmtpAuthEnabled(Boolean.parseBoolean(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPAuth")));
     		cfg.setSourceMail(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.Email"));
     		cfg.setUser(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPUser"));
     		cfg.setPassword(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.UserPassword"));
     		
     		TemplateMailContent content = new TemplateMailContent();
     		content.setSubject(subject);
     		content.setTemplatePath(templatePath);
     		
     		content.setVariables(putInTemplateMap);
     		log.debug("subject: " + subject + ", path: " + templatePath);
     		List<String> emails = new ArrayList<String> ();
     		
     		UserService us = ServiceFactory.getUserService();
     		

     		// Logins can repeat, for example a user in both a group and a position. Only the first
     		// occurrence of each address is kept, in the order the logins arrive, so each address
     		// receives one mail.
     		for(String i : userids)
     		{
				User user = us.getUser(i);
				String user_email = user.getEmail();
				if(!emails.contains(user_email))
				{
					log.debug("dodanie do wyslania e-mail: " + user_email + ", login: " + i);
					emails.add(user_email);
				}
     		}
     		
     		// All addresses go into a single send call.
     		sender.send(cfg, content, emails);
		}
		catch (Exception e )
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the first matching template row as a map of column name to value, or null when no
	 * row has this key. If more rows match, only the first one is used.
	 */
	private static Map<String, Object> getMailTemplate(String sMailTemplateKey)
	{
		String sQuery = "select mt_name, mt_subject, mt_path, mt_own_task from pm_cust_mail_template where mt_key = :mailKey";

		  SQLBuilder builder = new SQLBuilder (sQuery);
		  builder.addScalar("mt_name", StandardBasicTypes.STRING);
		  builder.addScalar("mt_subject", StandardBasicTypes.STRING);
		  builder.addScalar("mt_path", StandardBasicTypes.STRING);
		  builder.addScalar("mt_own_task", StandardBasicTypes.STRING);
		  
		  Map<String, Object> hmWhereCondition = new HashMap<String, Object> ();
		  hmWhereCondition.put("mailKey", sMailTemplateKey);
		  builder.setParameters(hmWhereCondition);
		  
		  SQLFinder finder = FinderFactory.getSQLFinder();
		  List<Map<String, Object>> listOfMaps = finder.find(builder);
		  try
		  {
			  log.debug("Znaleziono szablon zgodny z kluczem ".concat(sMailTemplateKey));
			  if(listOfMaps.size()!=0)
			  {
				  return listOfMaps.get(0);
			  }
			  else
			  {
				  log.debug("Brak szablonów dla klucza ".concat(sMailTemplateKey));
			  }
		  }
		  catch(Exception e)
		  {
			  log.error(e.getMessage(), e);
		  }
		  
		return null;
	}
	
	/**
	 * Each recipient row is resolved according to its type literal. Types not listed below are
	 * skipped. sParameter is the performer login passed to execute; it is used directly for
	 * "wykonawca" and as the base user for "przelozony".
	 */
	private static ArrayList<String> getRecipientList(String sMailTemplateKey, String sParameter)
	{

		List<Map<String, Object>> list = getRecipientListFromDB(sMailTemplateKey);
		if(list == null)
		{
			log.debug("nie udalo sie pobrac adresatow powiadomienia mailowego");
			return null;
		}
		
		Iterator<Map<String, Object>> iter = list.iterator();
		ArrayList<String> recipientList = new ArrayList<String> ();
		ArrayList<String> excludedList = new ArrayList<String> ();
		
		while(iter.hasNext())
		{
			Map<String, Object> map = iter.next();
			String sRecipientType = (String) map.get("mtd_recipient_type");
			String sRecipient = (String) map.get("mtd_recipient");
			String sExcluded = (String) map.get("mtd_excluded");
			
			// Only "uzytkownik" rows look at the excluded flag, and only the exact value "T" marks
			// a row as excluded.
			if(sRecipientType.equals("uzytkownik"))
			{
				if(!sExcluded.equals("T"))
				{
					recipientList.add(sRecipient);
				}
				else
				{
					log.debug("uzytkownik wyklucozny: ".concat(sRecipient));
					excludedList.add(sRecipient);
				}
			}
			else if(sRecipientType.equals("grupa"))
			{
				// Group, position and role rows add all their users and ignore the excluded flag.
				recipientList.addAll(getUsersFromGroup(sRecipient));
			}
			else if(sRecipientType.equals("stanowisko"))
			{
				recipientList.addAll(getUserByPosition(sRecipient));
			}
			else if(sRecipientType.equals("wykonawca"))
			{
				recipientList.add(sParameter);
			}
			else if(sRecipientType.equals("rola")){
				recipientList.addAll(OUData.getUsersForRole(sRecipient));
			}
			else if(sRecipientType.equals("przelozony")){
				recipientList.addAll(getUserSuperior(sParameter));
			}
			
		}

			// Exclusion runs after every row, so an excluded login is removed even when a group,
			// position, role or superior row added it. removeAll also drops every duplicate of
			// that login.
			recipientList = excludeUsersFromList(recipientList, excludedList);

		return recipientList;
	}
	/**
	 * Modifies recipientList in place and returns the same list.
	 */
	private static ArrayList<String> excludeUsersFromList(ArrayList<String> recipientList, ArrayList<String> excludedList)
	{
		recipientList.removeAll(excludedList);
		return recipientList;
		
	}
	/**
	 * Returns null instead of an empty list when there are no rows, and getRecipientList relies on
	 * that null check.
	 */
	private static List<Map<String, Object>> getRecipientListFromDB(String sMailTemplateKey)
	{
		
		String sQuery = "select mtd_recipient_type, mtd_recipient, mtd_excluded from pm_cust_mail_template_data where mt_key = :mailKey";
		

		  SQLBuilder builder = new SQLBuilder (sQuery);
		  builder.addScalar("mtd_recipient_type", StandardBasicTypes.STRING);
		  builder.addScalar("mtd_recipient", StandardBasicTypes.STRING);
		  builder.addScalar("mtd_excluded", StandardBasicTypes.STRING);
		  
		  Map<String, Object> hmWhereCondition = new HashMap<String, Object> ();
		  hmWhereCondition.put("mailKey", sMailTemplateKey);
		  builder.setParameters(hmWhereCondition);
		  
		  SQLFinder finder = FinderFactory.getSQLFinder();
		  List<Map<String, Object>> listOfMaps = finder.find(builder);
		  try
		  {
			  log.debug("Znaleziono liste odbiorcow maila o kluczu ".concat(sMailTemplateKey));
			  if(listOfMaps.size()!=0)
			  {
				  return listOfMaps;
			  }
			  else
			  {
				  log.debug("Brak szablonów dla klucza".concat(sMailTemplateKey));
			  }
		  }
		  catch(Exception e)
		  {
			  log.error(e.getMessage(), e);
		  }
		  
		return null;
	}
	
	
	/**
	 * Builds the map of template variables. A fixed value is copied as is. A row whose value
	 * equals its key is a placeholder that is resolved from the process context.
	 */
	private static HashMap<String, String> getVariableListFromDB(String sProcessId, String sMailTemplateKey)
	{

		String sQuery = "select mtv_key, mtv_value from pm_cust_mail_template_variable where mt_key = :mailKey";
		SQLBuilder builder = new SQLBuilder (sQuery);
		builder.addScalar("mtv_key", StandardBasicTypes.STRING);
		builder.addScalar("mtv_value", StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new HashMap<String, Object> ();
		hmWhereCondition.put("mailKey", sMailTemplateKey);
		builder.setParameters(hmWhereCondition);
		  
		SQLFinder finder = FinderFactory.getSQLFinder();
		HashMap<String, String> hMap = new HashMap<String, String> ();
		try
		{
			ProcessService ps = ServiceFactory.getProcessService();

			// Failure to read the process context or to run the query is wrapped in a
			// RuntimeException by the outer catch. Failures while building the map are only logged
			// by the inner catch, and the method then returns null.
			Map<String, Object> processContextMap = ps.getProcessContext(sProcessId);
			
			List<Map<String, Object>> listOfMaps = finder.find(builder);
			try
			{
				Map<String, Object> map;
				String sKey;
				String sValue;
				Object obj;
				log.debug("Znaleziono liste zmiennych do szablonu maila o kluczu ".concat(sMailTemplateKey));
				if(listOfMaps.size()!=0)
				{
					for(int i = 0; i<listOfMaps.size(); i++)
					{
						map = listOfMaps.get(i);
						sKey = (String) map.get("mtv_key");
						sValue = (String) map.get("mtv_value");
						
						// value equal to the key is a placeholder: strip its delimiters and read the process variable
						if(sKey.equals(sValue))
						{
							// Removes the first and last character. Example: key and value
							// "$amount$" give "amount". If the context maps amount to 150, the
							// template variable becomes "150".
							sValue = sValue.substring(1, sValue.length()-1);
							log.debug("Klucz: ".concat(sValue));
							obj = processContextMap.get(sValue);
							// When the process variable is missing or null, the stripped name
							// itself ("amount") is kept as the value.
							if (obj!=null)
							{
								sValue = obj.toString();
								log.debug("Wartosc: ".concat(sValue));
							}
							
						}
						hMap.put(sKey, sValue);
					}
					// Null is returned only when the key has no variable rows.
					return hMap;
				}
				else
				{
					log.debug("Brak szablonów dla klucza".concat(sMailTemplateKey));
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		return null;
	}
	
	private static ArrayList<String> getUserSuperior(String sUserLogin)
	{
		
		return  UsersManagement.getUserSuperior(sUserLogin);
		
	}
	
	/**
	 * Returns the logins of all users assigned to the named position. An empty list means none
	 * were found; it is never null, so addAll in getRecipientList is not given null from here.
	 */
	private static ArrayList<String> getUserByPosition(String sPosition)
	{
		String sQuery = "select userid from pm_userposition up join pm_positions pos on up.positionId = pos.id where positionname = :posName";

		  SQLBuilder builder = new SQLBuilder (sQuery);
		  builder.addScalar("userid", StandardBasicTypes.STRING);
		  
		  
		  Map<String, Object> hmWhereCondition = new HashMap<String, Object> ();
		  hmWhereCondition.put("posName", sPosition);
		  builder.setParameters(hmWhereCondition);
		  
		  SQLFinder finder = FinderFactory.getSQLFinder();
		  List<Map<String, Object>> listOfMaps = finder.find(builder);
		  Map<String, Object> map;
		  String sUserId;
		  ArrayList<String> list = new ArrayList<String>();
		  try
		  {
			  if(listOfMaps.size()!=0)
			  {
				  log.debug("Znaleziono uzytkownikow dla stanowiska ".concat(sPosition));
				  for(int i = 0; i<listOfMaps.size(); i++)
				  {
					  map = listOfMaps.get(i);
					  sUserId = (String) map.get("userid");
					  list.add(sUserId);
				  }
				  
			  }
			  else
			  {
				  log.debug("Brak uzytkownikow dla stanowiska ".concat(sPosition));
			  }
		  }
		  catch(Exception e)
		  {
			  log.error(e.getMessage(), e);
		  }
		return list;		
	}
	
	private static ArrayList<String> getUsersFromGroup(String sGroup)
	{
		
		return OUData.pobierzOsobyPoGrupie(sGroup);
		
	}

	
}
