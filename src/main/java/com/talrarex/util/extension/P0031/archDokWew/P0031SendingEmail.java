/*
 * Sends one stored file as an attachment to every address in a comma-separated list. The file is
 * looked up by its numeric id in the workflow database. The attachment path is built from the
 * stored path and name, and the original file name is re-encoded for the attachment name. A mail
 * template is loaded once, and then one send is made for each address. The iError result decides
 * whether an admin error comment is written on the activity.
 */
package com.talrarex.util.extension.P0031.archDokWew;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.extension.NotificationManager;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Plugin do zmiennej procesowej. Wysyłanie e-maili do odpowiednich odbiorców z
 * odpowiednimi załącznikami.
 *
 */
public class P0031SendingEmail
{
    public static Logger log = Logger.getLogger(P0031SendingEmail.class);

    /**
     * Wykonywanie pluginu
     *
     * @param processId
     * @param activityId
     * @param i_email
     * @param i_docIds
     */
    public static void execute(AppParameter processId, AppParameter activityId, AppParameter i_email, AppParameter i_docIds)
    {
        log.trace("*************** P0031SendingEmail *****************");
        
        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;
        String sEmailAdresses = (String) i_email.the_value;
        // A null DocIds value throws at the empty check below, outside any try, so execute fails
        // without writing a comment.
        String sDocId = (String) i_docIds.the_value;
        int iError = 1;

        if(!sDocId.equals(""))
        {
            Connection conn = null;
            Statement stat = null;
            try
            {
                // A non-numeric id throws NumberFormatException, which is caught below and leaves
                // iError at 1. Parsing also means only a number is placed into the query.
                Long lDocId = Long.valueOf(sDocId);
                InitialContext initialContext = new InitialContext();
                DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
                conn = dataSource.getConnection();
                stat = conn.createStatement();
                String sQuery = "SELECT name,path,org_name FROM pm_files WHERE id=" + lDocId;
                log.debug("Query: " + sQuery);
                ResultSet rsResult = stat.executeQuery(sQuery);
                log.debug("Query executed");

                // Single-element arrays, because sendNotification takes matching arrays of paths
                // and display names. Index 0 pairs the path with its name.
                String[] sFilePath = new String[1];
                String[] sFileName = new String[1];
                // Only the first row is used. The path column and the name column are joined with
                // no separator added between them.
                if(rsResult.next())
                {
                    //gather attachement info
                    sFilePath[0] = rsResult.getString("path") + rsResult.getString("name");
                    sFileName[0] = rsResult.getString("org_name");

                    //changing utf-8 to latin2
                    log.trace("UTF-8: " + sFileName[0]);
                    // The name's characters are encoded to UTF-8 bytes, and those bytes are then
                    // decoded as ISO-8859-2. ASCII names come through unchanged, while a character
                    // such as ó, which takes two UTF-8 bytes, turns into two characters.
                    Charset charsetEncoding = Charset.forName("UTF-8");
                    Charset charsetDecoding = Charset.forName("ISO-8859-2");
                    CharsetDecoder decoder = charsetDecoding.newDecoder();
                    CharsetEncoder encoder = charsetEncoding.newEncoder();
                    ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(sFileName[0]));
                    CharBuffer cbuf = decoder.decode(bbuf);
                    sFileName[0] = cbuf.toString();

                    NotificationManager nmNotification = new NotificationManager();
                    //template
                    iError = nmNotification.setMailTemplate("archDokWewEnd.htm", true);
                    if(iError == 0)
                    {
                        //send notification
                        String[] emailAddressesTemp = sEmailAdresses.split(",");
                        for(String sEmailAdress:emailAddressesTemp)
                        {
                            log.debug("Sending email to: " + sEmailAdress + " with file: " + sFilePath[0] + "/" + sFileName[0]);
                            // Each address gets its own send with the same single attachment.
                            // iError keeps the first failed send, if any.
                            int iSendError = nmNotification.sendNotification(sEmailAdress, "FIRMA - dokument elektroniczny", sFilePath, sFileName);
                            if(iSendError != 0 && iError == 0)
                                iError = iSendError;
                        }
                    }
                    else
                        log.error("Błąd przy ustawianiu szablonu wysyłanego maila.");
                }
                else
                {
                    log.error("Niepoprawne ID dokumentu.");
                }
            }
            catch(Exception e)
            {
                // The exception is only logged. If it happens after the template was set, iError
                // may already be 0, and then no comment is written.
                log.error(e.getMessage(), e);
            }
            finally
            {
                // The statement is closed before the connection, each guarded separately, and the
                // ResultSet is not closed by itself here.
                if (stat != null)
                {
                    try
                    {
                        stat.close();
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                }
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        else
        {
            // No send is attempted, so iError stays 1 and the error comment follows.
            log.error("Zmienna DocIds procesu jest pusta.");
        }
        
        // iError starts at 1 and becomes 0 only when the template is set and every send
        // succeeds. An empty DocIds, an unknown id, a template failure or an exception before
        // sending all add the error comment.
        if(iError != 0)
        {
            //błąd

            // wysyłanie komentarza
            DBManagement dbm = new DBManagement();
            Date dDate = new Date();
            // The timestamp is in milliseconds since the epoch, as in the archiving step.
            Long lTime = dDate.getTime();
            CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin",
                                                         "Wystąpił błąd podczas wysyłania wiadomości e-mail", lTime);
            dbm.addComments(ctComment);
        }

        log.trace("*************** P0031SendingEmail execute finished ********");

    }
}
