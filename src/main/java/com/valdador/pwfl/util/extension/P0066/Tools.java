/*
 * Static helpers for a workflow extension that format and round numbers, look up user names and
 * numbers, run native SQL, write process comments and build binder labels from the current date.
 * The lookup methods put the database prefix from getDBName into fixed query text and pass it to
 * selectQuery. selectQuery opens its own Hibernate session for each call, returns each row as a
 * map keyed by column alias, and returns an empty list on any failure. No state is kept between
 * calls apart from the shared formatters and logger.
 */
package com.valdador.pwfl.util.extension.P0066;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

public class Tools {

    private static Logger log = Logger.getLogger(Tools.class);
    /**
     * DecimalFormat is not thread-safe, so each shared instance is locked by the method that uses
     * it.
     */
    private static final DecimalFormat DF_KURS = new DecimalFormat("0.0000");
    private static final DecimalFormat DF_KWOTA = new DecimalFormat("0.00");
    private static final DecimalFormat DF_ILOSC = new DecimalFormat("0");

    public static String format2(Double liczba) {
        if (liczba == null) {
            return "";
        }
        synchronized (DF_KWOTA) {
            // The value is rounded by round2 before formatting, so 3.14159 becomes 3.14 and prints
            // as "3.14".
            return DF_KWOTA.format(round2(liczba));
        }
    }

    public static String format4(Double liczba) {
        if (liczba == null) {
            return "";
        }
        synchronized (DF_KURS) {
            // Four-place rounding comes first: 1.23456 becomes 12345.6 after scaling, Math.round
            // gives 12346, and the output is "1.2346".
            return DF_KURS.format(round4(liczba));
        }
    }
    /**
     * Finds the user by login, takes the user's number and looks up kod_pracownika for that number
     * in the PRACOWNIK table of the configured database. Returns "" when the query fails, finds no
     * row or finds a null value.
     */
    public static String getEmployeeNo(String sUserName)
    {
        String result = "";
        UserFinder userFinder = FinderFactory.getUserFinder();
        User user = userFinder.findByUserName(sUserName);
        String sPesel = user.getNumber();
        String sDBName = getDBName();
        
        // single quotes are doubled so the value stays inside the SQL literal
        String sSafePesel = sPesel == null ? null : sPesel.replace("'", "''");
        // The database prefix sits directly in front of the table name with nothing between them,
        // so the configured value must carry its own separator.
        String sQuery = String.format(USER_NO_QUERY, sDBName, sSafePesel);
        List<Map<String, Object>> queryResult = selectQuery(sQuery);
        log.debug("queryResult " + queryResult);
        if (queryResult != null && queryResult.size() > 0) {
            // Only the first row is read when several match.
            Object oResult = queryResult.get(0).get("kod_pracownika");

            if (oResult != null) {
                result = oResult.toString();
            }
        }
        return result;
    }
    public static double round2(double liczba) {
        // Math.round rounds halves toward positive infinity, so 12.3456 becomes 1234.56, then
        // 1235, then 12.35.
        return (double) (Math.round(liczba * 100)) / 100;
    }

    public static double round4(double liczba) {
        return (double) (Math.round(liczba * 10000)) / 10000;
    }
    private static final String USER_NO_QUERY = "SELECT kod_pracownika from %sPRACOWNIK where PESEL LIKE '%s'";
    /**
     * Builds the display name from whichever of first and last name are present, joined by one
     * space when both are. If both are null or empty, it falls back to the id followed by "
     * (login)". An unknown user gives "". Exceptions are logged and the name built so far is
     * returned.
     */
    public static String getRealNameForUserId(String userId) {
        UserService us = ServiceFactory.getUserService();
        User user = us.getUser(userId);
        String userName = "";
        try {
            if (user != null) {
                String userFirstName = user.getFirstName();
                String userLastName = user.getLastName();
                if (userFirstName != null) {
                    userName = userFirstName;
                }

                if (userLastName != null) {
                    if (!userName.equalsIgnoreCase("")) {
                        userName = userName + " " + userLastName;
                    } else {
                        userName = userLastName;
                    }
                }
                if (userName.equals("")) {
                    userName = userId + " (login)";
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return userName;
    }

    public static String getClientIdByUser(String login) {
        SQLFinder finder = FinderFactory.getSQLFinder();
        SQLBuilder builder = new SQLBuilder();

        // The query reads the top row of p0066_id_klienta as an INTEGER scalar. If the table is
        // empty, data.get(0) throws.
        builder.setQuery("SELECT TOP 1 id_klienta FROM p0066_id_klienta");

        builder.addScalar("id_klienta", StandardBasicTypes.INTEGER);
        List<Map<String, Object>> data = finder.find(builder);
        log.debug("Mapa: " + data);
        return Integer.toString((int) data.get(0).get("id_klienta"));
    }

    public static String getDBName() {
        // Properties.getProperty returns null when WAPRO_DB_NAME is not set.
        String sResult = Shark.getInstance().getProperties().getProperty("WAPRO_DB_NAME");
        log.debug("Wapro name: " + sResult);
        return sResult;
    }

    /**
     * %s takes the database prefix through String.format, while :clientId is a named parameter
     * that selectQuery binds.
     */
    private static final String CLIENT_NAME_FROM_WAPRO_QUERY = "SELECT * FROM %sWAapi_v_fk_firma where f_id = :clientId";

    public static String getClientNameByClientId(String clientId) {
        String sId = String.valueOf(clientId);
        String sWaproDBName = getDBName();
        String sQuery = String.format(CLIENT_NAME_FROM_WAPRO_QUERY, sWaproDBName);

        List<Map<String, Object>> queryResult = selectQuery(sQuery, "clientId", sId);
        String sResult = "";
        if (queryResult != null && queryResult.size() > 0) {
            // The full name is cast to String and read only from the first row.
            sResult = (String) queryResult.get(0).get("f_nazwa_pelna");
        }
        log.debug("Pobrana nazwa klienta: " + sResult);
        return sResult;
    }

    public static List<Map<String, Object>> selectQuery(String sQueryString) {
        return selectQuery(sQueryString, null, null);
    }

    /**
     * Binds at most one named parameter, and only when sParamName is non-null. Any exception is
     * logged and the empty list is returned, so a failed query looks the same to callers as one
     * with no rows. The session is closed in finally whatever the outcome.
     */
    private static List<Map<String, Object>> selectQuery(String sQueryString, String sParamName, Object oParamValue) {
        Session session = null;
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            Query query = session.createSQLQuery(sQueryString);
            if (sParamName != null) {
                query.setParameter(sParamName, oParamValue);
            }
            log.debug("Wykonuje zapytanie: " + sQueryString);
            // Each row becomes a Map keyed by column alias, which lets callers read values with
            // get("kod_pracownika") or get("f_nazwa_pelna").
            query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            result = query.list();
        } catch (Exception ex) {
            log.error("Wykonanie zapytania nie powiodło się");
            log.error(ex.getMessage(), ex);
        } finally {
            if (session != null && session.isOpen()) {
                session.close();
            }
        }
        return result;
    }

    /**
     * Trims and parses the text. Text that cannot be parsed, such as "abc", gives 0 after the
     * error is printed to standard output.
     */
    public static double toDouble(String s) {
        double d = 0;
        try {
            d = Double.valueOf(s.trim()).doubleValue();
            System.out.println("double d = " + d);
        } catch (NumberFormatException nfe) {
            System.out.println("NumberFormatException: " + nfe.getMessage());
            d = 0;
        }
        return d;
    }

    public static void addCommentAsAdmin(String sComment, String sActivityId, String sProcessId) {
        // A null comment or one made only of whitespace is skipped and nothing is stored.
        if (sComment != null && !sComment.trim().isEmpty()) {
            CommentService commentService = ServiceFactory.getCommentService();

            Date date = new java.util.Date();
            Comment comment = new Comment();
            comment.setActivityId(sActivityId);
            comment.setComment(sComment);
            comment.setProcessId(sProcessId);
            // The timestamp is the current time in epoch milliseconds, and the author is always
            // stored as "admin".
            comment.setTimestamp(date.getTime());
            comment.setUserId("admin");

            commentService.createComment(comment);
        }
    }

    /**
     * The month counts from 1, so March gives "client/<year>/3/category".
     */
    public static String getBinderLabel(String clientId, String docCategory) {
        // Calendar.getInstance uses the default time zone, so the year and month follow the server
        // clock.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return clientId + "/" + String.valueOf(year) + "/" + String.valueOf(month) + "/" + docCategory;
    }

    public static String getBinderLabel(String clientId, String docCategory, String pesel) {
        // This variant has no date part: clientId "7", pesel "123" and docCategory "cat" give
        // "7/123/cat".
        return clientId + "/" + pesel + "/" + docCategory;
    }

    /**
     * The month counts from 1 here too: January gives "1".
     */
    public static String getBinderNum() {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        return String.valueOf(month);
    }

}
