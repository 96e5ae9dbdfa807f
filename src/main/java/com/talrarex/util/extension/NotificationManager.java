/*
 * Sends e-mail notifications built from a template file stored under the document class "Szablony
 * powiadomień". The constructor reads SMTP settings from the Shark properties into a MailClient.
 * setMailTemplate then loads the file and replaces @name@ placeholders: first with the variables
 * of the activity's process, when a transaction, process id and activity id were given, and then
 * with an explicit map. The filled text is kept in sTemplate and reused by each later
 * sendNotification call. That call resolves a user code to an address when needed and sends the
 * message, with or without attachments.
 */
package com.talrarex.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.email.MailClient;
import com.talrarex.i18n.I18N;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class NotificationManager {
	
	public static Logger log = org.apache.log4j.Logger.getLogger(NotificationManager.class);
	
	/**
	 * Transaction, process id and activity id locate the running activity whose process variables
	 * fill the template; when any of them is null that step is skipped.
	 */
	private SharkTransaction sTransaction;
	private String sProcId;
	private String sActivId;
	
	/**
	 * Null until setMailTemplate has read a file; each placeholder replacement overwrites it, so
	 * later sends reuse the filled text.
	 */
	private String sTemplate; // schemat wiadomości
	private boolean isTemplateHtml;
	private String sMailServer;
	private String sSmtpMailServer;
	private String sSmtpPortNo;
	private String sSmtpUser;
	private String sUsername;
	private String sUserPassword;
	private String sSmtpAuth;
	private String sEmail;
	
	private MailClient mailClient;
	private I18N oMessage = new I18N();
	
	public NotificationManager() {
		
		// Passing nulls means setMailTemplate never fills the template from a running process,
		// only from an explicit map.
		this(null, null, null);
		
	}
	
	public NotificationManager(SharkTransaction sTrans, String sProcessId, String sActivityId) {
		
		log.debug("**************** NotificationManager() **************");
		
		sTransaction = sTrans;
		sProcId = sProcessId;
		sActivId = sActivityId;
		
		// Any failure here is only logged; mailClient then stays null and every sendNotification
		// call returns 1.
		try {
			
			sMailServer = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPMailServer");
			sSmtpMailServer = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.MailServer");
			sSmtpPortNo = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo");
			sSmtpUser = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPUser");
			sUsername = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.User");
			sUserPassword = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.UserPassword");
			sSmtpAuth = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPAuth");
			sEmail = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.Email");
			
			mailClient = new MailClient(sUsername, sSmtpUser, sUserPassword, sSmtpMailServer, sMailServer, sSmtpPortNo, sSmtpAuth, false, sEmail, "", "");
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		log.debug("**************** NotificationManager() finished *******");
		
	}
	
	/**
	 * 
	 * @param sTemplateName - PLIK Z ZALEZNOSCI DOC_CLASS POD NAZWA "Szablony powiadomien"
	 * @param isHtml
	 * @param variables - zmienne procesowe, które będą dodane do wiadomości
	 * 	Na przykład:
	 * 	'Numer faktury: @InvoiceNumber@' zostanie zastapione przez 'Numer faktury: 1',
	 *	gdzie 1 jest wartoscia zmiennej procesowej 'InvoiceNumber'
	 *	
	 * @return
	 * 		0 - sukces
	 * 		1 - blad (szczegolnosci w logu)
	 */
	public int setMailTemplate(String sTemplateName, boolean isHtml, Map<String, Object> variables) {
		
		log.debug("*************** setMailTemplate() **************");
		
		isTemplateHtml = isHtml;
		
		DBManagement dbm = new DBManagement();
		
		String sTemplatePath = "";
		
		// A missing document class, a class without id, or an empty template file each make the
		// method return 1; after an empty file, sTemplate holds the empty text.
		DocClassTable dctNotification = dbm.getDocClassByName("Szablony powiadomień");
		Long dciNotification = null;
		
		if (dctNotification != null) {
			
			dciNotification = dctNotification.getId();
			if (dciNotification != null) {
				
				// The template is looked up in the directory of the document class, keyed by its
				// numeric id, with the given file name appended.
				sTemplatePath = Tools.GetFullDirPath(String.valueOf(dciNotification)) + sTemplateName;
			
		        if (!sTemplatePath.equals("")) {
		            
		            sTemplate = readTemplate(sTemplatePath);
		            
		            if (!sTemplate.equals("")) {
		            	
		            	// Process variables are applied first; a placeholder they already replaced
		            	// is gone, so the explicit map only fills placeholders that remain.
		            	if ((sTransaction != null) && (sProcId != null) && (sActivId != null)) {
		            		
		            		// preparing template to run-time
		            		sTemplate = putValuesIntoTemplate();
		            	
		            	}
		            	
		            	if (variables != null) {
		            		
		            		// przypisanie do schematu odpowiednich wartosci
		            		sTemplate = putValuesIntoTemplate(variables);
		            	
		            	}
		            	
		            } else {
		            
				        log.info("Schemat wiadomości email jest pusty.");
				        return 1;
		       
		            }
		        
		        } else {
		        	
		        	log.info("Scieżka do pliku szablonu jest pusta.");
		        	return 1;
		        
		        }
				
			} else {
				
				log.info("Błąd przy pobieraniu ID klasy dokumentów");
				return 1;
				
			}
            
        } else {
        	
        	log.info("Brak zdefiniowanej w systemie klasy 'Szablony powiadomień'.");
        	return 1;
        
        }
		
		log.debug("************* setMailTemplate() finished ***************");
		
		return 0;
		
	}
	
	public int setMailTemplate(String sTemplateName, boolean isHtml) {
		
		return this.setMailTemplate(sTemplateName, isHtml, null);
		
	}
	
	/**
	 * 
	 * @param sUser - kod użytkownika lub e-mail
	 * @param sMailSubject
	 * @return
	 * 		0 - sukces
	 * 		1 - błąd (szczegóły w logu)
	 */
	public int sendNotification(String sUser, String sMailSubject) {
		
		return sendNotification(sUser, sMailSubject, null, null);
		
	}
	
	/**
	 * 
	 * @param sUser - kod użytkownika lub e-mail
	 * @param sMailSubject - temat wiadomości
	 * @param asFilePaths - pełna ścieżka do pliku z załącznikiem (może być null)
	 * @param asFileNames - nazwy plików z załącznikami (może być null)
	 * @return
	 * 		0 - sukces
	 * 		1 - błąd (szczegóły w logu)
	 */
	public int sendNotification(String sUser, String sMailSubject, String[] asFilePaths, String[] asFileNames) {
		
		log.debug("************* sendNotification() ***************");
		
		// setMailTemplate must have loaded a non-empty template before sending.
		if ((mailClient == null) || (sTemplate == null) || (sTemplate.equals(""))) {
			
			log.info("Błąd szablonu lub klienta email.");
			return 1;
			
		}
		
		String sUserAdress = "";
		
		// A value without '@' is treated as a user code and looked up through Shark's user
		// administration; anything containing '@' is used directly as the address.
		if (sUser.indexOf('@') < 0) {
		
			try {
				UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
				if (uga == null) {
					log.info("Nie udało się pobrać UserGroupAdministration.");
					return 1;
				} else {
					try {
						sUserAdress = uga.getUserEMailAddress(sUser);
					} catch (BaseException e) {
						log.info("Nie udało się pobrać maila użytkownikowi ".concat(sUser).concat(". Najprawdopodobniej nie ma użytkownika w systemie."));
						return 1;
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return 1;
			}
			
		} else {
		
			sUserAdress = sUser;
			
		}
		
		// poprawność odbiorcy
        if ((sUserAdress.equals("")) || (sUserAdress.indexOf('@') <= 0)) {
        	// Reached for an empty address, or one whose '@' is missing or at position 0, e.g.
        	// "@host".
        	log.info("Adres odbiorcy wiadomości jest niepoprawny.");
        	return 1;
        }
        
        try {
        	
        	// The attachment overload is used as soon as either array is non-null.
        	if ((asFilePaths == null) && (asFileNames == null)) {
				
        		mailClient.sendMessage(sUserAdress, sMailSubject, sTemplate, isTemplateHtml);
			
        	} else {
			
        		mailClient.sendMessage(sUserAdress, sMailSubject, sTemplate, asFilePaths, asFileNames, isTemplateHtml);
			
        	}
        	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return 1;
		}

        log.debug("************* sendNotification() finished ************");
        
        return 0;
		
	}
	
	/**
	 * Reads the file as UTF-8, trimming each line and ending every line with a newline, so
	 * indentation is lost; e.g. lines "  Hi " and "x" give "Hi\nx\n". On a missing or unreadable
	 * file it logs and returns an empty string, which setMailTemplate treats as failure.
	 */
	private String readTemplate(String sTemplatePath) {
		
		log.debug("************ readTemplate **************");
		
		String sTemplate = "";
		
		try{
			 FileInputStream fis = new FileInputStream(sTemplatePath);
			 BufferedInputStream bis = new BufferedInputStream(fis);
			 BufferedReader br = new BufferedReader( new InputStreamReader( bis ,"UTF8"));
			 
			 String sLine = null;
			 
			 while( (sLine=br.readLine())!=null)
			  {
				 sLine = sLine.trim();
				 sTemplate = sTemplate + sLine + "\n";
			  }
			 fis.close();
			 
		 }catch(FileNotFoundException e){
			 log.error("Nie znaleziono szablonu do wygenerowania listy pytań kontrolnych");
			 log.error(e.getMessage(), e);
			 return "";
		 }catch(IOException e){
			 log.error("Nie mozna bylo odczytac szablonu do wygenerowania listy pytań kontrolnych");
			 log.error(e.getMessage(), e);
			 return "";
		 }
		 
		log.debug("************ readTemplate finished **************");
		
		return sTemplate;
		
	}
	
	/**
	 * Connects to Shark's execution administration with the scheduler credentials from the
	 * properties, stripped of double quotes, finds the current activity and fills the template
	 * with its process context. Any exception is logged and the template is returned unchanged.
	 */
	private String putValuesIntoTemplate() {
		
		// fills the template with the variables of the current activity's process
		
		try {
		
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(sTransaction, username, password, "KlientTestowy", null );
			
			WfActivity currentActivity = SharkFunctions.GetWfActivity(sTransaction, ea, sProcId, sActivId);
			
			WfProcess wfProcess = currentActivity.container(sTransaction);
			
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(sTransaction, wfProcess);
			
			if (processContextMap != null) {
				
				sTemplate = putValuesIntoTemplate(processContextMap);
				
			}
			
		} catch (Exception e) {
			
			log.error(e.getMessage(), e);
			
		}
		
		return sTemplate;
		
	}
	
	private String putValuesIntoTemplate(Map<String, Object> variables) {
		
		log.debug("************ putValuesIntoTemplate **************");
		 
        String sVariableName;
        
        Object oVariableValue;
        
        Collection<String> cMap;
        Iterator iMap;
        
        cMap = variables.keySet();
        iMap = cMap.iterator();
        
        while (iMap.hasNext()) {
        	
        	sVariableName = iMap.next().toString();
        	log.debug("sVariableName: " + sVariableName);
        	
        	oVariableValue = variables.get(sVariableName);
        	
        	if (oVariableValue != null) {
        	
	        	String sValue = null;
	        	
	        	// Doubles are printed without grouping or exponent, with at most 19 fraction
	        	// digits and no trailing zeros, and any comma becomes a period; e.g. 1234.50 gives
	        	// "1234.5" and 3.0 gives "3".
	        	if (oVariableValue instanceof Double) {
	        		Double dValue = (Double) oVariableValue;
	        		DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(oMessage.getBundle().getLocale());
	        		decimalFormatSymbols.setDecimalSeparator(PlusWorkflow.decimalSeparator);
		            Format doubleFormat = new DecimalFormat("0.###################", decimalFormatSymbols);
		            sValue = doubleFormat.format(dValue);
		            sValue = sValue.replace(',', '.');
	        	} else {
	        		sValue = oVariableValue.toString();
	        	}
	            
	            // quoteReplacement keeps '$' and '\' in values literal instead of treating them as
	            // group references.
	            sTemplate = sTemplate.replaceAll("@" + sVariableName + "@", Matcher.quoteReplacement(sValue));
	            
	            // A failed user check is only logged, so the remaining variables are still
	            // substituted.
	            try {
					if (Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(sValue)) {
						sTemplate = sTemplate.replaceAll("@realusername_" + sVariableName + "@", Matcher.quoteReplacement(Tools.GetRealUserName(sValue)));
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
            
        	}
        	
        }
		
        log.debug("************ putValuesIntoTemplate finished **************");
        
		return sTemplate;
		
	}

}
