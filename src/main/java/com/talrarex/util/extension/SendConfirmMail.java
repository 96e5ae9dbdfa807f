/*
 * Sends an HTML confirmation e-mail built from a template file, with a number passed in
 * substituted into it. execute hands the recipient and number from workflow parameters to
 * sendMail, which builds the body through getMessageBody, stores the SMTP credentials in the
 * static authentication field and opens a mail session with a new instance of this class as its
 * Authenticator. The session later calls getPasswordAuthentication, which returns that shared
 * field, so the credentials must be stored before the session is created. The send result is only
 * logged.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;



public class SendConfirmMail extends Authenticator{
	public static Logger log = Logger.getLogger(SendConfirmMail.class);
	/**
	 * Written by each sendMail call and read by getPasswordAuthentication; being static, it is
	 * shared by every instance, so concurrent sends use whichever credentials were stored last.
	 */
	static PasswordAuthentication authentication;
	/**
	 * Used as the From address of every message.
	 */
	static String from = "serwis@company.example";
	/**
	 * Passed by execute to sendMail as the SMTP user name, with SerwisEmailPass as its password.
	 */
	static String SerwisEmail = "serwis+company.example";
	static String SerwisEmailPass = "<PASSWORD>";
	
	public static void execute (AppParameter i_mail,
			AppParameter i_numer_zgloszenia)
	
	{
		log.debug("GetSerwisDocumentInfo ivnoked");
		log.debug("EmailAdres:"+(String)i_mail.the_value);
		
		// The boolean result is only logged and no output parameter is set; a null i_mail value
		// throws NullPointerException from toString.
		boolean SendMail = sendMail(i_mail.the_value.toString(),SerwisEmail,SerwisEmailPass,(String)i_numer_zgloszenia.the_value);
		log.debug("Wyslanie mail:"+SendMail);
		
			
	}
	
	
	public static boolean sendMail(String Adres, String userName,String passWord,String NumerZgloszenia)
    {
		// Every occurrence of this marker in the template is replaced with NumerZgloszenia, so
		// 'A<marker>B' with number 42 becomes 'A42B'. getMessageBody rereads the file on each
		// call, so a template holding k markers is read 2k+2 times.
		String pattern = "@<span class=SpellE>nr_zgloszenia</span>@";
        String replace = NumerZgloszenia;
        int len = pattern.length();   
        StringBuffer msgHtml = new StringBuffer();   
        int found = -1;   
        int start = 0;   
        
        while ((found = getMessageBody().indexOf(pattern, start)) != -1){
        	msgHtml.append(getMessageBody().substring(start, found));
        	msgHtml.append(replace);
        	// Scanning resumes just after the replaced marker, and the final append copies the
        	// text after the last one; an unreadable template gives an empty body.
        	start = found + len;
        }
        msgHtml.append(getMessageBody().substring(start));
        
        
        
	    Properties props = new Properties();
	    // Must be set before the session below is built, because the Authenticator created there
	    // returns this field.
	    authentication = new PasswordAuthentication(userName, passWord);
	    String timeout = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT).toString();	     
	     
	    props.put("mail.user", userName);
	    props.put("mail.host", SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER));
	    props.put("mail.smtp.port", SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).toString());
	    props.put("mail.smtp.starttls.enable",true);
	    
	    props.put("mail.smtp.auth", true);
	    props.put("mail.socketFactory.port", 25);
	    props.put("mail.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	    props.put("mail.transport.protocol", "smtp");
	    props.put("mail.smtp.debug", "true");
	    props.put("mail.smtp.connectiontimeout", timeout);
	    props.put("mail.smtp.timeout", timeout);

	    System.getSecurityManager();
	
	    try
	    {
	        // A fresh instance serves as Authenticator and reads the static credentials set above.
	        Session session = Session.getInstance(props, new SendConfirmMail());
	        
	        session.setDebug(true);
	        MimeMessage msg = new MimeMessage(session);
	        msg.setSubject("Przyjecie zgloszenia");
	        msg.setFrom(new InternetAddress(from));
	        log.debug(Adres);
	        msg.addRecipients(Message.RecipientType.TO, Adres );
	   
	        
	        BodyPart messageBodyPart = new MimeBodyPart();
	        messageBodyPart.setContent(msgHtml.toString(),"text/html; charset=UTF-8");

	        // A related multipart holding the single HTML part becomes the whole message content.
	        MimeMultipart multipart = new MimeMultipart("related");
	        multipart.addBodyPart(messageBodyPart);
	        msg.setContent(multipart);
	        
	        
	        // Sending uses the session properties and authenticator; any failure, including a bad
	        // recipient address, is logged and reported as false.
	        Transport.send(msg);
	        
	        return true;
	        
	    }                
	    catch (Exception mex)
	    {
	        log.error(mex.getMessage(),mex);
	        return false;
	        }
	    
     }
	
    /**
     * Called by the mail session when the server asks for authentication; returns the credentials
     * last stored by sendMail.
     */
    public PasswordAuthentication getPasswordAuthentication(){
        return authentication;
    }
    
    /**
     * Reads the template as UTF-8 and joins its lines with no separator, so line breaks are
     * dropped; on an I/O error the error is logged and the text read so far, possibly empty, is
     * returned.
     */
    public static String getMessageBody()
    {
    	String msgHtml ="";
    	String part ="";
    	try {
    			String FilePath="/home/company/CompanySerwis/Emails/plik1.html";
    			FileInputStream fis = new FileInputStream(FilePath);
    			BufferedInputStream bis = new BufferedInputStream(fis);
    			BufferedReader d=new BufferedReader(new InputStreamReader(bis, "UTF8"));
    			try {
			
    				while((part=d.readLine())!=null){
			
    					msgHtml =msgHtml+part;
    				}
    			} finally {
    				d.close();
    			}
		
    	}catch(IOException ex){
    		log.debug("Błąd przy operacji na pliku: "+ex);
    	}
    	
    	return msgHtml;
	}
	
	
	
}
