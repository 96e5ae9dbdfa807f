/*
 * Reads assets from the Alloy database and writes invoice data back to it through a JNDI
 * DataSource named java:comp/env/AlloyResource. getListAssets builds a call to the WgetAssetAll_ms
 * procedure and runs it through executeQuery, then renames its columns. updateDataInAlloy calls
 * WupdAssetAll_ms once for each table row that has an Alloy number. Both paths open connections
 * with getConnection and release them with disconnect. The two-argument executeQuery chooses an
 * update or a row-reading query by looking for the words INSERT or UPDATE in the SQL text.
 */
package com.talrarex.util.extension.P0056;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class AlloySystemIntegration {
    
    private static Logger log = Logger.getLogger(AlloySystemIntegration.class);
    
    /**
     * Both values must be non-null because replace is called on them.
     */
    public static List<Map<String, String>> getListAssets(String start_value, String end_value) {
        
        String query = "WgetAssetAll_ms '@start_value@','@end_value@'";
        // escape single quotes so the values stay inside the SQL string literals
        query = query.replace("@start_value@", start_value.replace("'", "''")).replace("@end_value@", end_value.replace("'", "''"));
        
        List<Map<String,String>> results = executeQuery(query);
        
        // executeQuery stores SQL NULLs as "", so trim only fails when a column is missing
        // entirely, which gives a NullPointerException.
        for(Map<String,String> oneResult : results){
            
            oneResult.put("numer", oneResult.get("Asset_Tag").trim());
            oneResult.remove("Asset_Tag");
            oneResult.put("konto_fin", oneResult.get("FIN").trim());
            oneResult.remove("FIN");
            oneResult.put("konto_pol", oneResult.get("POL").trim());
            oneResult.remove("POL");
            oneResult.put("sbu", oneResult.get("SBU").trim());
            oneResult.remove("SBU");
            oneResult.put("cpk", oneResult.get("CPK").trim());
            oneResult.remove("CPK");
        }
        
        return results;
    }
    
    /**
     * Throws after logging if any row's procedure call returns 0, so the caller learns the batch
     * stopped partway.
     */
    public static void updateDataInAlloy(String invoice_no, String invoice_date, String docId, List<Map<String,String>> tableData) throws Exception {
        
        // Keeps only the first 25 characters, so a 30-character number loses its last 5.
        if(invoice_no.length()>25){
            invoice_no = invoice_no.substring(0, 25);
        }
        
        // The document id is sent as Base64 of its UTF-8 bytes inside the ShowFile link.
        String docId_encoded = new String(Base64.encodeBase64(docId.getBytes("UTF-8")), "UTF-8");
        String link = Shark.getInstance().getProperties().getProperty("HTTPLink")+"/ShowFile.do?fileName=@docId@"; 
        
        String query = "{ ? = call WupdAssetAll_ms(?,?,?,?,?) }";
        
        Connection conn = null;
        CallableStatement cstmt = null;

        try {
            
            conn = getConnection();
        
            // Rows whose nr_alloy is "" are skipped; a row with no nr_alloy key throws
            // NullPointerException at compareTo.
            for(Map<String,String> oneRow : tableData){

                String nr_alloy = oneRow.get("nr_alloy");

                if(nr_alloy.compareTo("")!=0){

                    // Each row gets a fresh CallableStatement, and the previous one is closed
                    // first so only one is open at a time.
                    if(cstmt!=null) cstmt.close();
                    cstmt = conn.prepareCall(query);
                    cstmt.registerOutParameter(1, java.sql.Types.INTEGER);
                    cstmt.setString(2, nr_alloy);
                    cstmt.setString(3, invoice_no);
                    cstmt.setString(4, oneRow.get("kwota_czastkowa_netto"));
                    // A date written as YYYY-MM-DD becomes YYYYMMDD 00:00:00.
                    cstmt.setString(5, invoice_date.replace("-", "").concat(" 00:00:00"));
                    
                    String link_to_put = link.replace("@docId@", docId_encoded);
                    cstmt.setString(6, link_to_put);

                    cstmt.execute();
                    
                    // getInt returns 0 for a SQL NULL as well, so a NULL result also takes the
                    // failure branch below.
                    Integer result = cstmt.getInt(1);
                    
                    log.debug("Wynik: "+result);
                    
                    // Rows after the failing one are not sent, and rows already processed are not
                    // revisited by this code.
                    if(result!=null && result==0){
                        String error = "Procedura wykonana niepoprawnie dla numeru alloy:"+nr_alloy;
                        log.error(error);
                        throw new Exception(error);
                    }
                    else{
                        log.info("Procedura wykonana poprawnie dla numeru alloy: "+nr_alloy);
                    }
                }
            }
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            throw e;
        }
        finally {
            // The statement is closed before the connection. A close failure is only logged, so it
            // does not hide the original exception.
            if(cstmt!=null) try { cstmt.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
            if(conn!=null) disconnect(conn);
        }
        
    }
    
    /**
     * Any failure inside the try is logged, not thrown, so callers get null when the lookup or
     * getConnection fails. A connection found closed is still returned after the log entry.
     */
    public static Connection getConnection() throws SQLException, ClassNotFoundException {

        log.trace("************************* getConnection() ********************");

        long nStart = System.currentTimeMillis();
        Connection con = null;

        try {
            
            InitialContext initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/AlloyResource");
            con = dataSource.getConnection();
            
            if(con.isClosed()) {
                throw new Exception("Uzyskane połączenie jest zamknięte.");
            }
            
            log.debug("Pomyślnie połączono z bazą Alloy ");
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        if (log.isTraceEnabled()) {
            long nStop = System.currentTimeMillis();
            log.trace("Connected in : " + (nStop - nStart));
        }
        
        return con;
    }
    
    /**
     * Null or already-closed connections only produce a warning, so calling it twice on the same
     * connection does no harm beyond a log line.
     */
    public static void disconnect(Connection conn) {

        log.trace("************************* disconnect() ********************");

        long nStart = System.currentTimeMillis();

        try {
            if (conn == null) {
                log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
            }
            else if(conn.isClosed()) {
                log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
            }
            else {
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
     * Returns an empty list when the connection cannot be obtained.
     */
    public static List<Map<String,String>> executeQuery(String query){
        
        List<Map<String,String>> odp = new ArrayList<Map<String,String>>(); //domyslnie zwracana lista jest pusta
        
        Connection connection = null; 
        try {
            connection = getConnection();
            // The overload closes this connection itself in its finally block, so the disconnect
            // below sees it closed and only warns.
            odp = executeQuery(connection,query);
        }
        catch(SQLException e){
            log.error(e.getMessage(),e);
        }
        catch(ClassNotFoundException e){
            log.error(e.getMessage(),e);
        }
        finally{
            if (connection != null)
               disconnect(connection);
        }
        return odp;
    }
    
    /**
     * SQLExceptions from the query are logged, not thrown, so the result may hold only the rows
     * read before the failure.
     */
    public static List<Map<String,String>> executeQuery(Connection con, String query) throws SQLException {

        log.trace("************************* executeQuery() ********************");
	
        long nStart = System.currentTimeMillis();
        Statement stmt = null;
        ResultSet rset = null;
        List<Map<String,String>> results = new ArrayList<Map<String,String>>();
        
        int proba = 0;
        boolean petla = true;
        // With proba starting at 0 and the limit at 1, the loop body runs at most once.
        while(petla && proba<1){
            proba++;
            try {
                // A null or closed connection passed in is replaced by a new one from
                // getConnection.
                if (con == null || con.isClosed()) {
                    con = getConnection();
                }
                if (con != null && !con.isClosed()) {
                    log.debug("ExeccuteQuery: "+query);
                    // The check is case-sensitive and matches anywhere in the text, so lowercase
                    // "insert" takes the reading branch. This branch adds no rows, so updates
                    // return an empty list.
                    if(query.contains("INSERT") || query.contains("UPDATE")){
                        stmt = con.createStatement();
                        stmt.setQueryTimeout(0);
                        stmt.executeUpdate(query);
                        petla = false;
                    }
                    else{
                        DatabaseMetaData metaData = con.getMetaData(); 
                        // Reads run at READ_UNCOMMITTED when the driver supports it, and the
                        // setting stays on the connection.
                        if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)){
                                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                        }
                        stmt = con.createStatement();
                        stmt.setQueryTimeout(0);
                        rset = stmt.executeQuery(query);

                        ResultSetMetaData rsmd = rset.getMetaData();
                        int numColumns = rsmd.getColumnCount();

                        while (rset.next()) {
                            Map<String,String> oneRow = new HashMap<String,String>();
                            // JDBC columns are 1-based. With duplicate column names, the map keeps
                            // one entry per name and getObject by name reads one matching column.
                            for (int i=1; i<numColumns+1; i++) {
                              String columnName = rsmd.getColumnName(i);
                              Object obj = rset.getObject(columnName);
                              String value = "";
                              if(obj!=null){
                                  value = obj.toString();
                              }
                              oneRow.put(columnName, value);
                            }
                            results.add(oneRow);
                        }
                        petla = false;
                    }
                }
                else{
                    //brak polaczenia z baza
                    log.debug("Brak połączenia z bazą");
                }
            }
            catch (SQLException e) {
                log.error("Blad w momencie wywolywania zapytania, próba nr: "+ proba);
                log.error(e.getMessage(), e);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                // The statement is closed before its result set, and the connection is then closed
                // even when the caller supplied it.
                try {
                    if (stmt != null)
                        stmt.close();
                    if(rset != null)
                        rset.close();
                    if (con != null)
                        disconnect(con);
                } catch (SQLException e) {
                    log.error("Blad w momencie zamykania Statement/ResultSet");
                    log.error(e.getMessage(), e);
                }
            }
        }

        if (log.isTraceEnabled()) {
            long nStop = System.currentTimeMillis();
            log.trace("Query executed in : " + (nStop - nStart));
        }
        
        // Empty when the update branch ran, no connection was available, or the query failed
        // before any row was read.
        return results;
    }

}
