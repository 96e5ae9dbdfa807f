/*
 * Exchanges invoice data with an external database reached through the JNDI data source
 * "java:comp/env/DeltaResource". getInvoiceDataFromDelta reads invoice lines through a table
 * function and writes header values and posting-line columns into a shared processContext map.
 * insertInvoiceHeaderToDelta later reads those same keys, plus id_dokumentu, nip and
 * osoba_merytoryczna_login, to call a stored procedure. The acceptance and booking procedures
 * report through OUT parameters, and each of these methods returns null on success or a message
 * text otherwise. Every public call opens its own connection through getConnection and closes it
 * before returning.
 */
package com.talrarex.util.extension.P0056;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Has static methods only; the one piece of shared state is the logger.
 */
public class DeltaSystemIntegration {
    
    private static Logger log = Logger.getLogger(DeltaSystemIntegration.class);

    /**
     * Returns null when the procedure's message OUT parameter is null or empty, and that message
     * otherwise. Any exception becomes an error text instead of being thrown. That includes
     * missing context keys, a null connection and unparseable dates.
     */
    public static String insertInvoiceHeaderToDelta(Map<String, Object> processContext) {
        
        String answer = null;
        
        String query = "{ CALL DELTA_HEADER(?,?,?,?,?,?,?,?,?,?,?,?) }";
        Connection conn = null;
        CallableStatement cstmt = null;
        try {
            conn = getConnection();
            cstmt = conn.prepareCall(query);
            cstmt.setString(1, (String) processContext.get("id_dokumentu"));
            cstmt.setString(2, (String) processContext.get("nip"));
            String nr_faktury = (String) processContext.get("nr_faktury");
            // Cuts the invoice number to the procedure's 30-character limit, so a 35-character
            // number keeps only its first 30 characters. A missing key throws NullPointerException
            // here, which the catch turns into an error text.
            if (nr_faktury.length() > 30)
                nr_faktury = nr_faktury.substring(0, 30);
            cstmt.setString(3, nr_faktury);
            cstmt.setString(4, (String) processContext.get("nr_faktury_iscala"));
            String data_wystawienia_faktury = (String) processContext.get("data_wystawienia_faktury");
            // Date.valueOf accepts only the yyyy-[m]m-[d]d form; any other text throws
            // IllegalArgumentException, which ends up in the returned error text.
            cstmt.setDate(5, java.sql.Date.valueOf(data_wystawienia_faktury));
            String data_wplywu_faktury = (String) processContext.get("data_wplywu_faktury");
            cstmt.setDate(6, java.sql.Date.valueOf(data_wplywu_faktury));
            // The value must be a Double, as getInvoiceDataFromDelta stores it; an Integer or a
            // String here would throw ClassCastException.
            cstmt.setDouble(7, ((Double) processContext.get("kwota_netto_w_pln")).doubleValue());
            cstmt.setString(8, null);
            
            // login without the part up to and including the first "/"
            String login = (String) processContext.get("osoba_merytoryczna_login");
            // The slash position comes from the original string, and the cut is taken from the
            // upper-cased copy. "dom/abc" becomes "ABC". With no slash, indexOf gives -1, so
            // substring(0) keeps the whole upper-cased login.
            login = login.toUpperCase().substring(login.indexOf("/")+1);
            cstmt.setString(9, login);
            cstmt.setString(10, null);
            // Only parameter 12 is read after execution; the outcome depends on the message alone,
            // not on the integer in 11.
            cstmt.registerOutParameter(11, Types.INTEGER);
            cstmt.registerOutParameter(12, Types.VARCHAR);
            
            cstmt.execute();
            
            String result = cstmt.getString(12);
            log.debug("Wynik: " + result);
            
            // A non-empty message means the procedure rejected the header; null or "" counts as
            // success.
            if (result != null && result.compareTo("") != 0) {
                answer = result;
                log.info("Procedura wprowadzania nagłówka wykonana niepoprawnie: " + answer);
            } else {
                answer = null;
                log.debug("Procedura wprowadzania nagłówka wykonana poprawnie.");
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            answer = "Podczas wykonywania procesurty wystąpił błąd: " + e.getMessage();
        }
        finally {
            // The statement is closed before the connection. A close failure is only logged, so
            // the method still returns its answer.
            if (cstmt != null) {
                try {
                    cstmt.close();
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (conn != null) {
                disconnect(conn);
            }
        }
        return answer;
    }
    
    /**
     * Returns true only when the function yields exactly "1". An empty result, a NULL value (which
     * executeQuery turns into ""), any other value, or a logged failure all give false.
     */
    public static Boolean checkIfInvoiceReadyForAcceptation(String invoice_id) {
        Boolean answer = false;
        try {
            // Single quotes in the id are doubled before it is put inside the literal, so O'X
            // becomes 'O''X'. SYSIBM/SYSDUMMY1 supplies the single row that the scalar function is
            // evaluated against.
            String query = "SELECT DELTA_GOTOWA_DO_AKCEPATCJI(CHAR('" + StringUtils.replace(invoice_id, "'", "''") + "')) AS ISREADY FROM SYSIBM/SYSDUMMY1";
            // executeQuery logs its own SQL errors and returns an empty list, so failures mostly
            // end in the empty-result path rather than the catch below.
            List<Map<String, String>> results = executeQuery(query);
            if (results != null && results.size() > 0) {
                String isReady = results.get(0).get("ISREADY");
                log.debug("Status: "+ isReady);
                
                if (isReady.compareTo("1") == 0) {
                    answer = true;
                }
            }
        }
        catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return answer;
    }
    
    /**
     * Oznacza fakturę jako zaakceptowaną. Jeśli procedura zgłosi błąd, to metoda zwróci 
     * wiadomość przesłaną przez tę procedurę.
     * Wartość zwrócona przez procedurę jest 0, kiedy wykona się poprawnie.
     */
    public static String markInvoiceAsAccepted(String invoice_id, String akceptujacy_login){
        String answer = null;
        // The procedure name is qualified with a schema using slash naming, unlike the other calls
        // in this class.
        String query = "{ CALL ONNINEN/DELTA_AKCEPTACJA(?,?,?,?)}"; 
        Connection conn = null;
        CallableStatement cstmt = null;
        try{
               conn = getConnection();
               cstmt = conn.prepareCall(query);
               cstmt.setString(1, invoice_id);
               cstmt.setString(2, akceptujacy_login);
               cstmt.registerOutParameter(3, Types.INTEGER);
               cstmt.registerOutParameter(4, Types.VARCHAR);
                      cstmt.execute();
               // JDBC getInt returns 0 for an SQL NULL, so a NULL status code is also treated as
               // success.
               Integer result = cstmt.getInt(3);
               
               if(result == 0){
                answer = null;
                log.debug("Faktura została oznaczona jako zaakceptowana: " + invoice_id);
               } else {
                answer = cstmt.getString(4);
                // isEmpty covers both null and "", so the caller always receives a non-empty
                // message when the status is non-zero.
                if(StringUtils.isEmpty(answer))
                    answer = "Procedura zwróciła kod błędu, ale nie zwróciła informacji o przyczynie błędu.";
                log.info("Nie udało się oznaczyć faktury jako zaakceptowanej (" + invoice_id + "):" + answer);
               }
        }catch(Exception e){
               log.error(e.getMessage(), e);
               answer = "Podczas wykonywania procesurty wystąpił błąd: " + e.getMessage();
        }finally{
            if(cstmt != null){
                try{
                 cstmt.close();
                }catch(Exception e){
                    log.error(e.getMessage(), e);
                }
            }
            if(conn != null){
                disconnect(conn);
            }
        }
        return answer;
       }
        
    /**
     * Follows the same pattern as markInvoiceAsAccepted with one input. OUT parameter 2 holds the
     * status, where 0 means success, and OUT parameter 3 holds the message. The method returns
     * null on success, and otherwise the message or a fallback text.
     */
    public static String markInvoiceAsBooked(String invoice_id){
        String answer = null;
        String query = "{ CALL DELTA_ZAKSIEGOWANO(?,?,?)}"; 
        Connection conn = null;
        CallableStatement cstmt = null;
        try{
               conn = getConnection();
               cstmt = conn.prepareCall(query);
               cstmt.setString(1, invoice_id);
               cstmt.registerOutParameter(2, Types.INTEGER);
               cstmt.registerOutParameter(3, Types.VARCHAR);
                      cstmt.execute();
               Integer result = cstmt.getInt(2);
               
               if(result == 0){
                answer = null;
                log.debug("Faktura została oznaczona jako zaksięgowana: " + invoice_id);
               } else {
                answer = cstmt.getString(3);
                if(StringUtils.isEmpty(answer))
                    answer = "Procedura zwróciła kod błędu, ale nie zwróciła informacji o przyczynie błędu.";
                log.info("Nie udało się oznaczyć faktury jako zaksięgowanej (" + invoice_id + "):" + answer);
               }
        }catch(Exception e){
               log.error(e.getMessage(), e);
               answer = "Podczas wykonywania procesurty wystąpił błąd: " + e.getMessage();
        }finally{
            if(cstmt != null){
                try{
                 cstmt.close();
                }catch(Exception e){
                    log.error(e.getMessage(), e);
                }
            }
            if(conn != null){
                disconnect(conn);
            }
        }
        return answer;
    }

    
    /**
     * Pobiera dane wybranej faktury z systemu Delta i wykorzystuje je do stworzenia listy dekretów.
     * 
     * Zwraca true jeśli operacja się udała i zwróciła nie pustą odpowiedź.
     */
    public static boolean getInvoiceDataFromDelta(Map<String, Object> processContext) {
        
        boolean answer = false;
        
        // The placeholder is replaced with the id after its single quotes are doubled, so the id
        // ends up inside a quoted CHAR literal.
        String query = "SELECT * FROM TABLE(DELTA_FAKTURA(CHAR('@invoice_id@'))) AS T1";
        
        query = query.replace("@invoice_id@", StringUtils.replace((String) processContext.get("id_dokumentu"), "'", "''"));
        
        List<Map<String, String>> results = null;
        try {
            results = executeQuery(query);
            // An empty list also covers errors that executeQuery logged itself, since it returns
            // an empty list instead of throwing.
            if (results != null && results.size() > 0) {
                // OK
            }
            else {
                log.info("Procedura pobierająca dane faktury z systemu Delta nie zwróciła żadnych wyników");
                return false;
            }
        }
        catch (SQLException e) {
            log.error("Procedura pobierająca dane faktury zwróciła błąd: " + e.getMessage(), e);
            return false;
        }
        
        answer = true;

        List<Map<String, String>> tableRows = new ArrayList<Map<String, String>>();
        
        // One login is assigned to every generated line.
        String opisujacy_linie_login = (String) processContext.get("osoba_merytoryczna_login");

        for (int i = 0; i < results.size(); i++) {
            Map<String, String> oneResult = results.get(i);
            // Every row carries the invoice's header net value, and each row's share is divided by
            // its own copy of it. An empty or non-numeric value makes Double.valueOf throw
            // NumberFormatException, which is not caught here and reaches the caller.
            String wartosc_netto_w_pln = oneResult.get("WARTOSCNAGLOWEK");
            Double wartosc_netto = Double.valueOf(wartosc_netto_w_pln);
            
            // Only the first row fills the header keys. The same net value is stored as both the
            // PLN amount and the currency amount.
            if (i == 0) {
                String nr_faktury = oneResult.get("FAKTURAPRZEWOZNIKA30").trim();
                String nr_faktury_iscala = oneResult.get("FAKTURAPRZEWOZNIKA15").trim();
                String data_wystawienia_faktury = oneResult.get("DATAFAKTURY").trim();
                String data_wplywu_faktury = oneResult.get("DATAOTRZYMANIA").trim();
                
                processContext.put("nr_faktury", nr_faktury);
                processContext.put("nr_faktury_iscala", nr_faktury_iscala);
                processContext.put("data_wystawienia_faktury", data_wystawienia_faktury);
                processContext.put("data_wplywu_faktury", data_wplywu_faktury);
                processContext.put("kwota_netto_w_pln", wartosc_netto);
                processContext.put("kwota_netto_w_walucie", wartosc_netto);
            }

            String konto_fin = oneResult.get("KONTOSCALIK").trim();
            String konto_pln = oneResult.get("DODATKOWYWYMIAR").trim();
            String sbu = oneResult.get("SBU").trim();
            String cpk = oneResult.get("CPK").trim();
            String wartosc_czastkowa = oneResult.get("WARTNAKONTO").trim();
            String opis = "KL: " + oneResult.get("KLIENTKONTA").trim();
            
            Double wartosc_czastkowa_double = Double.valueOf(wartosc_czastkowa);
            // Gives the line's share as a percentage rounded to two decimals. With a header of
            // 1000 and a line of 333.33, the ratio times 10000 is 3333.3, which rounds to 3333 and
            // becomes 33.33. A header of 0 with a zero line gives NaN, which Math.round turns into
            // 0.
            Double procent = Math.round( wartosc_czastkowa_double/wartosc_netto * 10000.0)/100.0;
            
            Map<String, String> tableRow = new HashMap<String, String>();
            tableRow.put("konto_fin", konto_fin);
            tableRow.put("konto_pln", konto_pln);
            tableRow.put("sbu", sbu);
            tableRow.put("cpk", cpk);
            tableRow.put("opis_linii", opis);
            tableRow.put("kwota_czastkowa_netto", wartosc_czastkowa);
            tableRow.put("procent", String.valueOf(procent));
            // These two columns start empty for every line.
            tableRow.put("kupnkup", "");
            tableRow.put("nr_alloy", "");
            tableRow.put("opisujacy_linie_login", opisujacy_linie_login);
            
            tableRows.add(tableRow);
        }

        // DynamicTableFunctions turns the row list into a single map keyed by column id. Each id
        // in P0056Tools.COL_IDS_DEKRET is then stored as its own processContext entry, replacing
        // any earlier value.
        String[] COL_IDS = P0056Tools.COL_IDS_DEKRET;
        Map<String, Object> newTableColumns = DynamicTableFunctions.convertFromListOfMapsToMap(tableRows, COL_IDS);
        for (int i = 0; i < COL_IDS.length; i++) {
            processContext.put(COL_IDS[i], newTableColumns.get(COL_IDS[i]));
        }

        return answer;
    }
        
    /**
     * Every failure is logged and not thrown, despite the throws clause, so the result can be
     * null. Callers such as the procedure methods rely on their own catch blocks when it is.
     */
    public static Connection getConnection() throws SQLException, ClassNotFoundException {
        log.trace("************************* getConnection() ********************");
        long nStart = System.currentTimeMillis();

        Connection con = null;


        try{
            
            InitialContext initialContext = new InitialContext();
    
            // The data source comes from the container's JNDI environment under the
            // component-relative name.
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/DeltaResource");

            con = dataSource.getConnection();
            
            
            if( con.isClosed() ) throw new Exception("Uzyskane połączenie jest zamknięte.");
            
            log.debug("Pomyślnie połączono z bazą Delta ");
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // The elapsed time is computed and logged only at trace level.
        if (log.isTraceEnabled()) {
            long nStop = System.currentTimeMillis();
            log.trace("Connected in : " + (nStop - nStart));
        }

        return con;
    }

    /**
     * Never throws. A null or already-closed connection only produces a warning, and close errors
     * are logged.
     */
    public static void disconnect(Connection conn) {
        log.trace("************************* disconnect() ********************");
        long nStart = System.currentTimeMillis();
        
        try {
            if( conn == null )
                log.warn( "Polaczenie, ktore mialo byc zamkniete, jest null'em." );
            else
            {
                if( conn.isClosed() )
                    log.warn( "Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete." );
                else
                    conn.close();
            }
            
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        if (log.isTraceEnabled()) {
            long nStop = System.currentTimeMillis();
            log.trace("Disconnected in : " + (nStop - nStart));
        }
    }
    
    /**
     * Opens a connection and passes it to the two-argument overload. Connection and query failures
     * are logged there or here, leaving an empty list rather than an exception.
     */
    public static List<Map<String, String>> executeQuery(String query) throws SQLException{
        List<Map<String, String>> odp = new ArrayList<Map<String, String>> ();
        Connection connection = null;
        try {
            connection = getConnection();
            odp = executeQuery(connection, query);
        }
        catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
        }
        finally {
            if (connection != null) {
                disconnect(connection);
            }
        }
        return odp;
    }
    
    /**
     * Runs the text once on the given connection, reopening it first if it is null or closed.
     * SELECT-style text returns one map per row, keyed by column name, with values as strings and
     * SQL NULL as "". The connection passed in is disconnected in finally, so the caller cannot
     * reuse it afterwards.
     */
    public static List<Map<String, String>> executeQuery(Connection con, String query) throws SQLException {

        log.trace("************************* executeQuery() ********************");

        long nStart = System.currentTimeMillis();

        Statement stmt = null;
        ResultSet rset = null;
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        int proba = 0; //num of attempts to execute query
        boolean petla = true;

        // proba starts at 0 and the limit is 1, so the body runs exactly once whether or not it
        // succeeds.
        while (petla && proba < 1) {
            proba++;
            try {
                if (con == null || con.isClosed()) {
                    con = getConnection();
                }

                if (con != null && !con.isClosed()) {                    
                    log.debug("ExeccuteQuery: ".concat(query));
                    // The test is a case-sensitive substring check on the whole text. A lowercase
                    // "insert" takes the query path, while a SELECT of a column named LASTUPDATE
                    // takes the executeUpdate path and returns an empty list.
                    if (!query.contains("INSERT") && !query.contains("UPDATE")) {
                        DatabaseMetaData metaData = con.getMetaData();
                        // Reads may see uncommitted data when the database supports it; otherwise
                        // the isolation level is left unchanged.
                        if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                            con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                        }
                        stmt = con.createStatement();
                        // In JDBC a timeout of 0 means no time limit.
                        stmt.setQueryTimeout(0);
                        rset = stmt.executeQuery(query);

                        //ewentualne tworzenie listy
                        ResultSetMetaData rsmd = rset.getMetaData();
                        int numColumns = rsmd.getColumnCount();

                        while (rset.next()) {

                            Map<String, String> oneRow = new HashMap<String, String>();

                            for (int i = 1; i < numColumns + 1; i++) {
                                String columnName = rsmd.getColumnName(i);
                                // Values are fetched by name, so two columns with the same name
                                // collapse to one key holding the first matching column's value.
                                Object obj = rset.getObject(columnName);
                                String value = "";
                                if (obj != null) {
                                    value = obj.toString();
                                }
                                oneRow.put(columnName, value);
                            }
                            
                            results.add(oneRow);
                        }

                        petla = false;
                    } else {
                        stmt = con.createStatement();
                        stmt.setQueryTimeout(0);
                        stmt.executeUpdate(query);
                        petla = false;
                    }
                } else {
                    log.debug("Brak połączenia z bazą");
                }

            }
            catch (SQLException e) {
                //logujemy w ktorym momencie wystapil blad wykonania
                log.error("Blad w momencie wywolywania zapytania, próba nr: " + proba);
                log.error(e.getMessage(), e);
                // On an SQL error, rows gathered before the failure are discarded, so callers see
                // an empty list and never a partial one.
                results.clear();
            }
            catch (Exception e) {
                // Other exceptions keep whatever rows were already collected.
                log.error(e.getMessage(), e);
            }
            finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (rset != null) {
                        rset.close();
                    }
                    // This closes the connection received as an argument, as well as any
                    // connection opened above.
                    if (con != null) {
                        disconnect(con);
                    }
                }
                catch (SQLException e) {
                    log.error("Blad w momencie zamykania Statement/ResultSet");
                    log.error(e.getMessage(), e);
                }
            }
        }

        // The timing covers the whole attempt, including the reconnect and the cleanup.
        if (log.isTraceEnabled()) {
            long nStop = System.currentTimeMillis();
            log.trace("Query executed in : " + (nStop - nStart));
        }
        return results;
    }

    
}
