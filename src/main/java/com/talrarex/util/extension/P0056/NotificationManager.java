/*
 * Sends e-mail notifications built from a text template, with SMTP settings read from the Shark
 * engine properties under one of two prefixes chosen in the constructor. A caller sets the
 * template, optionally fills its @name@ placeholders with putValuesIntoTemplate, and then calls
 * sendNotification. sendNotification resolves a user name to an address through Shark's user
 * administration and hands the message to MailClient. The template is stored in the instance and
 * rewritten in place, so every substitution carries over to later sends.
 */
package com.talrarex.util.extension.P0056;

import com.talrarex.email.MailClient;
import com.talrarex.util.Tools;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 *  Klasa NotificationManager udostępnia metody do wysyłania
 *  powiadomień do użytkowników w oparciu o przesłany szablon.
 *  Dodatkowo istnieje metoda podmieniająca zmienne w szablonie na
 *  podane przez uzytkownika wartości.
 *
 */
public class NotificationManager 
{	
	public static Logger log = Logger.getLogger(NotificationManager.class);
	
	/**
	 * Current message body. putValuesIntoTemplate overwrites it with the substituted text, so a
	 * placeholder once replaced is gone for every later call.
	 */
	private String sTemplate;
	
	/**
	 * Passed to MailClient on every send to choose between HTML and plain text.
	 */
	private boolean isTemplateHtml;
	
	private String sMailServer;
	
	private String sSmtpMailServer;
	
	private String sSmtpPortNo;
	
	private String sSmtpUser;
	
	private String sUsername;
	
	private String sUserPassword;
	
	private String sSmtpAuth;
	
	private String sEmail;
	
	/**
	 * Stays null if reading the properties or building the client fails, and then every
	 * sendNotification call returns 1.
	 */
	private MailClient mailClient;
	
	public void setMailTemplate(String mailTemplate)
	{
		sTemplate = mailTemplate;
	}

	public void isTemplateHtml(boolean isTemplateHtml)
	{
		this.isTemplateHtml = isTemplateHtml;
	}
	
	/**
	 * 
	 * @param outgoingInvoices Jesli true tworzy mailClient z ustawieniami OUTGOING_INVOICES.
	 */
	public NotificationManager(boolean outgoingInvoices)
	{
		log.debug("**************** NotificationManager() **************");
		
		// false reads the keys under DefaultMailMessageHandler and true those under
		// OUTGOING_INVOICES. In both branches sMailServer comes from the SMTPMailServer key and
		// sSmtpMailServer from the MailServer key.
		if(!outgoingInvoices)	
		{
			try 
			{
				sMailServer = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPMailServer");
				sSmtpMailServer = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.MailServer");
				sSmtpPortNo = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo");
				sSmtpUser = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPUser");
				sUsername = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.User");
				sUserPassword = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.UserPassword");
				sSmtpAuth = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPAuth");
				sEmail = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.Email");
				
				mailClient = new MailClient(sUsername,sSmtpUser,sUserPassword,sSmtpMailServer,sMailServer,sSmtpPortNo,sSmtpAuth,
						false,sEmail,"false","false");
			} 
			catch (Exception e) 
			{
				// Construction itself never fails; errors are only logged, and mailClient may stay
				// null.
				log.error(e.getMessage(),e);
			}
		}
		else
		{
			try 
			{
				sMailServer = Shark.getInstance().getProperties().getProperty("OUTGOING_INVOICES"+ ".SMTPMailServer");
				sSmtpMailServer = Shark.getInstance().getProperties().getProperty("OUTGOING_INVOICES"+ ".MailServer");
				sSmtpPortNo = Shark.getInstance().getProperties().getProperty("OUTGOING_INVOICES"+ ".SMTPPortNo");
				sSmtpUser = Shark.getInstance().getProperties().getProperty("OUTGOING_INVOICES"+ ".SMTPUser");
				sUsername = Shark.getInstance().getProperties().getProperty("OUTGOING_INVOICES"+ ".User");
				sUserPassword = Shark.getInstance().getProperties().getProperty("OUTGOING_INVOICES"+ ".UserPassword");
				sSmtpAuth = Shark.getInstance().getProperties().getProperty("OUTGOING_INVOICES"+ ".SMTPAuth");
				sEmail = Shark.getInstance().getProperties().getProperty("OUTGOING_INVOICES"+ ".Email");
				
				mailClient = new MailClient(sUsername,sSmtpUser,sUserPassword,sSmtpMailServer,sMailServer,sSmtpPortNo,sSmtpAuth,
						false,sEmail,"false","false");
			} 
			catch (Exception e) 
			{
				log.error(e.getMessage(),e);
			}
		}
		
		log.debug("**************** NotificationManager() finished *******");
	}

	public int sendNotification(String sUser, String sMailSubject)
	{
		// Sends with no attachments, so the plain MailClient overload is used.
		return sendNotification(sUser, sMailSubject, null, null);
	}
	
	/**
	 * Metoda wysyłająca email do użytkownika zadanego parametrem sUser.
	 * @param sUser może być nazwą usera w programie lub jego adresem email
	 * @param sMailSubject ,tytuł wiadomości
	 * 
	 * @return 1  - w wypadku błedu
	 *         0  - jesli wiadomość została wysłana poprawnie
	 */
	public int sendNotification(String sUser, String sMailSubject, String[] asFilePaths, String[] asFileNames) 
	{
		log.debug("************* sendNotification() ***************");	
		
		// The template must be set first: without one, 1 is returned.
		if(mailClient == null || sTemplate == null || sTemplate.equals("")) {log.error("Błąd szablonu lub klienta email."); return 1;}
		
		String sUserAdress = "";
		// Any string containing '@' is used as the address unchanged. Anything else is looked up
		// as a user name, and a lookup error returns 1.
		if(sUser.indexOf('@') >= 0) sUserAdress = sUser;
		else
		{
			UserGroupAdministration uga;
			try 
			{
				uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
				sUserAdress = uga.getUserEMailAddress(sUser);
			} 
			catch (Exception e) 
			{
				log.error(e.getMessage(),e);
				return 1;
			} 			
		}

		// indexOf('@') <= 0 also rejects an address that starts with '@', such as "@host".
		if (sUserAdress.equals("") || sUserAdress.indexOf('@') <=0) {log.error("Adres odbiorcy wiadomości jest niepoprawny."); return 1;}

		try
		{
			// The plain overload is used only when both arrays are null. If just one of them is
			// null, the attachment overload receives that null.
			if(asFilePaths == null && asFileNames == null  )
			{
				mailClient.sendMessage(sUserAdress, sMailSubject, sTemplate,isTemplateHtml);
			}else{
				mailClient.sendMessage(sUserAdress, sMailSubject, sTemplate,asFilePaths, asFileNames,isTemplateHtml);
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			return 1;
		}
					
		log.debug("************* sendNotification() finished ************");
		
		return 0;
	}
	/**
	 * Metoda <b>putValuesIntoTemplate</b> odpowiada za podmianę zmiennych w szablonie na przesłane wartości.
	 * @param variables ,mapa przechowująca pary wartości takie, że:<br /> 
	 * <b>klucz</b> - nazwa zmiennej zawarta w szablonie<br /> 
	 * <b>wartość</b> - wartości, która ma być podmieniona.
	 * @return Zwraca ciąg znaków reprezentujący aktualny tekst wiadomości.
	 */	
	public String putValuesIntoTemplate(Map<String, Object> variables)
	{
		// Replaces each @key@ in the template with the value's toString, e.g. key "kwota" with
		// value 150 turns "@kwota@" into "150". Entries with null values are skipped, so their
		// placeholders stay in the text. The map's iteration order decides the order of the
		// replacements.
		log.debug("************ putValuesIntoTemplate **************");
		
		String sVariableName;
		Object oVariableValue;
		String sVariableValue;
		
		Collection<String> cMap = variables.keySet();
		Iterator iMap = cMap.iterator();
		while(iMap.hasNext())
		{
			sVariableName = iMap.next().toString();
			log.debug("sVariableName: " + sVariableName);		
			oVariableValue = variables.get(sVariableName);
			if(oVariableValue == null)
			{
				continue;
			}
			else sVariableValue = oVariableValue.toString();
			   
			sTemplate = sTemplate.replace("@"+ sVariableName + "@", sVariableValue);
			   
			try
			{
				// When the value is also an existing user name, the placeholder @realusername_key@
				// is replaced with that user's real name. Lookup errors are logged and the loop
				// moves on to the next variable.
				if(Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(sVariableValue))
			    {
					sTemplate = sTemplate.replace("@realusername_"+ sVariableName + "@", Tools.GetRealUserName(sVariableValue)); 
			    }				
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	
		log.debug("************ putValuesIntoTemplate finished **************");
		
		return sTemplate;
	}
}
