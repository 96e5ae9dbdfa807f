/*
 * Sends email over SMTP through a JavaMail session built once in the constructor, and can list or
 * delete messages in a POP3 inbox. The client is its own Authenticator, so the session gets the
 * stored credentials from getPasswordAuthentication. Each send builds a MimeMessage, fills the
 * recipients through addRecipients, sends it and records the outcome through an AuditEmail. That
 * AuditEmail takes its context from the process, activity and task fields, which must be set
 * beforehand. The plain send retries failed attempts up to tryCount times with random pauses,
 * while the attachment send tries once.
 */
package com.talrarex.email;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.logging.LoggerOutputStream;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailClient extends Authenticator
{
   public static Logger log = LoggerFactory.getLogger(MailClient.class);
   public static final int SHOW_MESSAGES = 1, CLEAR_MESSAGES = 2,
                           SHOW_AND_CLEAR = 3;
   /**
    * Read once when the class loads; the constructor reads the same parameter again for its
    * session timeouts.
    */
   public static final String TIMEOUT  = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT).toString();
   
   /**
    * Reference to email address that is User name with ending mail host email
    * address
    * from@host
    */
   protected String from;
   
   /**
    * Display name placed beside Email in the From header; when it is blank, only the bare address
    * is used.
    */
   private String sSourceAddress;

   protected Session session;
   protected PasswordAuthentication authentication;
   
   /**
    *    this for cases when email address is something like from@otherhost.example
    */
   protected String Email;
   
   private String user;
   
   private String processId;
   private String activityId;
   private String scheduledTaskName;   
   

   /**
    * Number of send attempts in the plain sendMessage, six by default; see the retry loop there.
    */
   protected Integer tryCount = 6;

   public MailClient( String user, String password, String host )
   {
      // Uses the same name for the login and the SMTP user, and the same host for incoming and
      // outgoing mail. It sets port 25, turns off auth and TLS, and uses user@host as the sender
      // address.
      this(user, user, password, host, host, "25", "false", false, user + '@' + host, "false", "false");
   }

   /**
    * String flags count as on only when they equal "true", ignoring case. The sender address Email
    * goes into mail.smtp.submitter and the From header, while from (user@host) appears only in log
    * text.
    */
   public MailClient( String user, String smtpuser, String password,
      String host, String outhost, String sSMTPPort, String sSMTPAuth,
      boolean debug, String sEmail, String sUseSsl, String sStartTls)
   {
      this.user = user;
      from = user + '@' + host;
      Email = sEmail;
      log.debug(Email + " " + user + " " + smtpuser + " " + host + " " + outhost + " " + from + " " + debug + " " + sSMTPPort);
      // A null or empty SMTP login falls back to the user name, so after this smtpuser is null
      // only if user is.
      if(smtpuser == null || smtpuser.compareToIgnoreCase("") == 0)
         smtpuser = user;
      authentication = new PasswordAuthentication( smtpuser, password );

      Properties props = new Properties();
      // With no login at all, no session is created and session stays null; the plain sendMessage
      // then only logs a warning.
      if( smtpuser != null )
      {
         props.put( "mail.user", smtpuser );
         props.put( "mail.password", password );
         props.put( "mail.host", outhost);

         props.put( "mail.smtp.submitter", Email );
         props.put( "mail.debug", debug ? "true" : "false" );
         props.put( "mail.store.protocol", "pop3" );
         props.put( "mail.transport.protocol", "smtp" ); 
         props.put( "mail.smtp.port", sSMTPPort );
         props.put( "mail.pop.port", "110" );
         
         String timeout = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT).toString();
         // JavaMail reads both values in milliseconds, one for opening the connection and one for
         // socket reads.
         props.put("mail.smtp.connectiontimeout", timeout);     
         props.put("mail.smtp.timeout", timeout);
         if(sSMTPAuth.compareToIgnoreCase("true") == 0)
         {
            props.put( "mail.smtp.auth", "true" );
            
            // The SSL socket factory and STARTTLS are set only inside the auth branch, so with
            // auth off neither is configured.
            if(sUseSsl.compareToIgnoreCase("true") == 0)
            {
               props.put("mail.smtp.socketFactory.port", sSMTPPort);
               props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
               props.put("mail.smtp.socketFactory.fallback", "false");
            }
            if(sStartTls.compareToIgnoreCase("true") == 0)
            {
               props.put("mail.smtp.starttls.enable", "true");
            }
         }

         // Passing this makes the session call getPasswordAuthentication for credentials when SMTP
         // auth is on.
         session = Session.getInstance( props, this );
         boolean forcedDebug = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_DEBUG);
         // The system-wide debug parameter can force protocol tracing, which is routed into this
         // class's logger instead of standard output.
         if (debug || forcedDebug) {
             session.setDebugOut(new PrintStream(new LoggerOutputStream(log)));
             session.setDebug(true);
         }
      }
   }

   public PasswordAuthentication getPasswordAuthentication()
   {
      return authentication;
   }

   public void sendMessage( String to, String subject, String content, boolean html ) 
           throws MessagingException, UnsupportedEncodingException
   {
      sendMessage(new String[]{to}, null, null, subject, content, html);
   }
   
   /**
    * Send message for multiple TO, CC and BCC addresses
    * @param to TO addresses
    * @param cc CC addresses
    * @param bcc BCC addresses
    * @param subject Subject
    * @param content Message
    * @param html Is html or plain text
    * @throws MessagingException
    * @throws UnsupportedEncodingException 
    */
   public void sendMessage(String[] to, String[] cc, String[] bcc, 
         String subject, String content, boolean html ) 
         throws MessagingException, UnsupportedEncodingException
   {  
      if(session != null)
      {
         Date started = new Date();
         log.debug("SENDING message from " + Email + " to " + Arrays.toString(to));
         log.debug("SENDING copy to " + Arrays.toString(cc));
         log.debug("SENDING as hidden copy to " + Arrays.toString(bcc));
         
	      MimeMessage msg = new MimeMessage( session );
	      if( html )
            msg.setContent(content, "text/html; charset=UTF-8");
	      else
	         msg.setText(content);
	         
	   
	      if (StringUtils.isBlank(sSourceAddress))
	    	  msg.setFrom( new InternetAddress( Email ) );
	      else
	    	  msg.setFrom( new InternetAddress( Email, sSourceAddress ) );
	      
	      // Null CC or BCC arrays are skipped by addRecipients.
	      addRecipients(msg, Message.RecipientType.TO, to);
	      addRecipients(msg, Message.RecipientType.CC, cc);
	      addRecipients(msg, Message.RecipientType.BCC, bcc);
	      
	      
	      msg.setSubject( subject, "UTF-8" );
	      msg.setSentDate( new Date() );
	
	      // A fresh audit object copies the context fields as they stand at this moment.
	      AuditEmail auditEmail = getAuditEmail();
	      String errorMessage = "";
	      // With the default tryCount of 6, this makes up to six sends with five pauses of 4 to 13
	      // seconds between them; a success breaks out straight to the success audit.
	      for (int i = 0; i < tryCount; i++) {
	    	  try {
	    		  Transport.send(msg);
	    		  break;
	    	  } catch (MessagingException me) {
	    		  log.error(me.getMessage(), me);
	    		  // No pause follows the last attempt.
	    		  if (i < tryCount-1) {
	    			  Random random = new Random();
	    			  try {
	    				  TimeUnit.SECONDS.sleep(random.nextInt(10) + 4); // + 4 sekundy ; zakres 0 - 9
	    			  } catch (InterruptedException ie) {
	    				  // An interrupted sleep restores the interrupt flag and ends the attempts
	    				  // as a failure.
	    				  log.error(ie.getMessage(), ie);
	    				  Thread.currentThread().interrupt();
	    				  errorMessage = me.getMessage();
	    				  // Setting i to the last index makes the check below audit the failure
	    				  // and throw at once.
	    				  i = tryCount - 1;
	    			  }
	    		  } else {
	    			  log.error("Failed to send message from: " + from + " to: " + Arrays.toString(to) + " in " + tryCount + " attempts." );
	    			  errorMessage = me.getMessage();
	    		  }
	    		  // True after the last failed attempt or after an interrupted pause; all three
	    		  // recipient groups are audited as failed with the last error text before the
	    		  // exception leaves the method.
	    		  if (i == tryCount-1) {
	    			  auditEmail.logAudit(started, false, to, subject, errorMessage);
	    			  auditEmail.logAudit(started, false, cc, subject, errorMessage);
	    			  auditEmail.logAudit(started, false, bcc, subject, errorMessage);
	    			  throw new MessagingException("Failed to send message due to the attempt limit.");
	    		  }
	    	  }
	      }
	      
	      // Each recipient group gets its own success entry, and null groups produce none.
	      auditEmail.logAudit(started, true, to, subject, "");
	      auditEmail.logAudit(started, true, cc, subject, "");
	      auditEmail.logAudit(started, true, bcc, subject, "");
      } else
         log.warn("Session is null. Can't send email to:" + Arrays.toString(to));
   }
   
   
   /**
    * Sends a plain-text body with attachments to one address.
    */
   public void sendMessage( String to, String subject, String content, String[] asFilePaths, String[] asFileNames ) throws MessagingException
   {
	   sendMessage(to, subject, content, asFilePaths, asFileNames, false);
   }
   
   public void sendMessage( String to, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml ) throws MessagingException
   {
      sendMessage( new String[]{to}, null, null, subject, 
         content, asFilePaths, asFileNames, isHtml);
   }
   
   /**
    * Unlike the plain send, this path makes a single attempt and audits only the TO addresses.
    */
   public void sendMessage( String[] to, String[] cc,
         String[] bcc, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml ) throws MessagingException
   {
      Date started = new Date();
      log.debug("SENDING2 message from " + Email + " to " + Arrays.toString(to));
      log.debug("SENDING2 copy to " + Arrays.toString(cc));
      log.debug("SENDING2 as hidden copy to " + Arrays.toString(bcc));

      MimeMessage msg = new MimeMessage( session );
      
      addRecipients(msg, Message.RecipientType.TO, to);
      addRecipients(msg, Message.RecipientType.CC, cc);
      addRecipients(msg, Message.RecipientType.BCC, bcc);
      
      msg.setSubject( subject, "UTF-8" );

      // The text or HTML body becomes the first part of the multipart, ahead of every attachment.
      BodyPart messageBodyPart = new MimeBodyPart();
      if( isHtml )
    	  messageBodyPart.setContent(content, "text/html; charset=UTF-8");
	  else
		  messageBodyPart.setText( content );
      
      Multipart multipart = new MimeMultipart();
      multipart.addBodyPart( messageBodyPart );
   
      // asFilePaths and asFileNames are parallel: the file at index i is attached under the name
      // at index i, so asFileNames needs at least as many entries.
      for( int i=0; i < asFilePaths.length; i++ )
      {
         messageBodyPart = new MimeBodyPart();
         DataSource source = new FileDataSource( asFilePaths[ i ] );
         messageBodyPart.setDataHandler( new DataHandler( source ) );
         messageBodyPart.setFileName( asFileNames[ i ] );
         multipart.addBodyPart( messageBodyPart );
      }
      try
      {
		  if (StringUtils.isBlank(sSourceAddress))
			  msg.setFrom( new InternetAddress( Email ) );
		  else
			  msg.setFrom( new InternetAddress( Email, sSourceAddress ) );

      } catch( UnsupportedEncodingException e )
      {
         // An encoding failure for the display name is only logged, so the message is still sent,
         // without the From set here.
         log.error(e.getMessage(), e);
      }
      msg.setContent( multipart );
      msg.setSentDate( new Date() );
      AuditEmail auditEmail = getAuditEmail();
      try
      {
         // Any failure is audited with its message and then rethrown unchanged.
         Transport.send( msg );
         auditEmail.logAudit(started, true, to, subject, "");
      } catch(Exception e)
      {
         auditEmail.logAudit(started, false, to, subject, e.getMessage());
         throw e;
      }
   }
   
   private void addRecipients(MimeMessage msg, Message.RecipientType recipientType, 
		                            String[] values) throws MessagingException {
	   if(values != null)
	   {
		   for (int i = 0; i < values.length; i++) {
			   // This overload parses each element as an address list, so one element may hold
			   // several comma-separated addresses.
			   msg.addRecipients(recipientType, values[i]);
		   }
	   }	  
   }

   
   /**
    * 0: do nothing<br>
    * 1: show INBOX content<br>
    * 2: clear emails from INBOX<br>
    * 3: show and clear<p>
    * @param mode
    * @throws MessagingException
    * @throws IOException
    */
   public void checkInbox( int mode ) throws MessagingException, IOException
   {
      if( mode == 0 )
         return;

      // The mode is read as bit flags: bit 1 shows and bit 2 clears, so 3 does both and builds the
      // action text "Show and Clear"; other bits are ignored.
      boolean show = (mode & 1) > 0, clear = (mode & 2) > 0;
      String action = (show ? "Show" : "")
         + (show && clear ? " and " : "")
         + (clear ? "Clear" : "");
      log.debug(action + " INBOX for " + from);

      Store store = session.getStore();
      store.connect();
      Folder inbox = null;
      try
      {
      Folder root = store.getDefaultFolder();
      inbox = root.getFolder( "inbox" );
      // Read-write access is needed to set the DELETED flag.
      inbox.open( Folder.READ_WRITE );

      Message[] msgs = inbox.getMessages();
      if( msgs.length == 0 && show )
         log.debug("No messages in inbox");
      for( int i = 0; i < msgs.length; i++ )
      {
         MimeMessage msg = (MimeMessage) msgs[ i ];
         if( show )
         {
            log.debug("    From: " + msg.getFrom()[0]);
            log.debug( " Subject: " + msg.getSubject());
            log.debug( " Content: " + msg.getContent());
         }
         if( clear )
            msg.setFlag( Flags.Flag.DELETED, true );
      }

      // Closing with true expunges the messages flagged DELETED above.
      inbox.close( true );
      }
      finally
      {
         // The folder is still open here only on an error path; it is then closed without
         // expunging, so flagged deletions are dropped, and the store is closed in every case.
         if( inbox != null && inbox.isOpen() )
            inbox.close( false );
         store.close();
      }
   }

   public void setSourceAddress(String sourceAddress)
   {
	   sSourceAddress = sourceAddress;	  
   }
   
   /**
    * The audit's user name is the mailbox user given to the constructor, not the SMTP login.
    */
   private AuditEmail getAuditEmail() {
	   AuditEmail auditEmail = new AuditEmail();
	   auditEmail.setActivityId(activityId);
	   auditEmail.setProcessId(processId);
	   auditEmail.setScheduledTaskName(scheduledTaskName);
	   auditEmail.setUserName(user);
	   return auditEmail;
   }

	public void setProcessId(String processId) {
		this.processId = processId;
	}
	
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
	
	public void setScheduledTaskName(String scheduledTaskName) {
		this.scheduledTaskName = scheduledTaskName;
	}
	
	public Integer getTryCount() {
		return tryCount;
	}
	
	/**
	 * The new count takes effect on the next plain sendMessage call.
	 */
	public void setTryCount(Integer tryCount) {
		this.tryCount = tryCount;
	}
}
