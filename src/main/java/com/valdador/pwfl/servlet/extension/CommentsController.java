/*
 * Answers whether a task's latest comment is no older than the moment the task was activated. The
 * endpoint reads the activation time from the activities table and the newest comment time from
 * pm_activitycomments. Both timestamps go through the same JDBC helpers. Each helper opens its own
 * connection, keeps the last row's value and turns any failure into null. The JSON map returned
 * holds "message" as "TRUE" or "FALSE".
 */
package com.valdador.pwfl.servlet.extension;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/custom/comments")
public class CommentsController {

    private static Logger log = Logger.getLogger(CommentsController.class);

    /**
     * Replies "TRUE" only when both times exist and the comment is not earlier than activation.
     * With activation at 1000 ms and a comment at 1500 ms, or both at 1000 ms, before() is false,
     * so the reply is "TRUE". A comment at 900 ms gives "FALSE".
     */
    @RequestMapping("CheckChangesInComments")
    @ResponseBody
    public Map<String, Object> CheckChangesInComments(
            @RequestParam String processId, @RequestParam String activityId, @RequestParam String user) {
        log.debug("CheckChangesInCommentsAction");

        String message = "TRUE";

        Date activatedTime = getActivatedTaskTime(activityId);
        Date commentTime = getCommentTime(processId, activityId);
        log.debug("Activated time: " + activatedTime + " - CommentTime: " + commentTime);

        boolean check = false;


        // A missing time counts as a failed check, so a task with no comments, or a query that
        // failed and returned null, always yields "FALSE".
        if (activatedTime != null && commentTime != null)
            check = commentTime.before(activatedTime);
        else
            check = true;
        if (check) {
            message = "FALSE";
        }

        log.debug("response: " + message);

        //json response :
        Map<String, Object> response_object = new HashMap<>();

        response_object.put("message", message);

        return response_object;

    }

    public static Date getActivatedTaskTime(String sActivityId) {

        Date result = null;
        Long lMillis = null;
        log.debug("getActivatedTaskTime");
        // The id is embedded as a quoted literal rather than bound as a parameter, so
        // escapeSqlLiteral must wrap every value placed between the quotes.
        String sQuery = "select activated from activities where id = '" + escapeSqlLiteral(sActivityId) + "'";
        String sValue = "activated";
        lMillis = doSelectQuery(sQuery, sValue);
        log.debug("actTime OK");
        if (lMillis != null)
            result = longToDate(lMillis);
        return result;
    }

    public static Date getCommentTime(String sProcessId, String sActivityId) {

        Date result = null;
        Long lMillis = null;
        log.debug("getCommentTime");
        String sQuery = "select timestamp from pm_activitycomments where processid = '" + escapeSqlLiteral(sProcessId) + "' and " +
                "activityid = '" + escapeSqlLiteral(sActivityId) + "' order by timestamp asc ";
        String sValue = "timestamp";
        // Rows come back in ascending timestamp order and the helper keeps the value from the last
        // row, so the result is the newest comment's timestamp.
        lMillis = doSelectDateQuery(sQuery, sValue);
        log.debug("comTime OK");

        if (lMillis != null) {
            result = longToDate(lMillis);
        }
        return result;
    }

    // doubles single quotes so the value stays inside the SQL string literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private static Date longToDate(Long time){

        return new Date(time);

    }
    /**
     * Returns the column value from the last row read, null when there are no rows, and null when
     * any exception is caught and logged. The statement is closed before the connection is handed
     * back to DBUtils.closeConnection.
     */
    public static Long doSelectQuery(String sQuery, String sValue){
        Long result = null;
        Connection con = null;
        Statement st = null;
        try {
            con = DBUtils.connectToDB();
            // When the connection is already closed, no query runs and the method returns null.
            if(!con.isClosed())
            {
                st = con.createStatement();
                ResultSet rs = null;
                log.debug("Querry: " + sQuery);
                rs = st.executeQuery(sQuery);
                log.debug("Querry completed");

                // Each row overwrites result, so with several rows only the final one counts.
                while (rs.next()) {
                    result = rs.getLong(sValue);
                }

            }

        } catch (Exception e){
            log.error("Exception: " + e.getMessage());
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
                st = null;
            }
            // Runs even after an exception, so a connection that was opened is always released.
            if (con != null) {
                DBUtils.closeConnection(con);
            }
        }

        return result;
    }


    /**
     * Same steps and result rules as doSelectQuery; getCommentTime uses this helper for the
     * comment timestamp column.
     */
    public static Long doSelectDateQuery(String sQuery, String sValue){
        Long result = null;
        Connection con = null;
        Statement st = null;
        try {
            con = DBUtils.connectToDB();
            if(!con.isClosed())
            {
                st = con.createStatement();
                ResultSet rs = null;
                log.debug("Querry: " + sQuery);
                rs = st.executeQuery(sQuery);
                log.debug("Querry completed");

                while (rs.next()) {
                    result = rs.getLong(sValue);
                }

            }

        } catch (Exception e){
            log.error("Exception: " + e.getMessage());
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
                st = null;
            }
            if (con != null) {
                DBUtils.closeConnection(con);
            }
        }

        return result;
    }
}
