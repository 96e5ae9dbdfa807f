/*
 * Opens pooled JDBC connections from a JNDI data source and runs plain SQL text, returning rows as
 * maps of strings. Callers get a Connection from connect, pass it to executeQuery for all rows or
 * to executeOneResultQuery for the first row, and release it with distconnect; neither query
 * method closes the connection. Both query methods switch the connection to read-uncommitted
 * isolation when the database supports it and turn SQL NULL into an empty string.
 */
package com.talrarex.Integrations;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class InternalDataBase {
    
    public static Logger log = Logger.getLogger(InternalDataBase.class);

    /**
     * Looks up the data source under the component environment name and takes one connection from
     * it. The caller owns that connection and must hand it back through distconnect. Naming and
     * SQL failures are rethrown unchanged.
     */
    public static Connection connect() throws NamingException, SQLException {
        try {
            Connection con = null;
            // Obtain our environment naming context
            InitialContext initialContext = new InitialContext();
            // Look up our data source
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
            // Allocate and use a connection from the pool
            con = dataSource.getConnection();
            return con;
        } catch (NamingException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * A null or already closed connection is left alone, so this can sit in a finally block after
     * a failed connect or a second close.
     */
    public static void distconnect(Connection con) throws SQLException {
        try {
            if (con != null) {
                if (!con.isClosed()) {
                    con.close();
                }
            }
        } catch (SQLException e) {
            throw e;
        }
    }

    public static ArrayList<HashMap<String, String>> executeQuery(Connection con, String query) throws Exception {
        ArrayList<HashMap<String, String>> results = null;
        Statement stmt = null;
        ResultSet rset = null;
        try {
            results = new ArrayList<HashMap<String, String>>();
            Date dtStart = new Date();
            log.debug("Wykonanie zapytania   :" + query);
            DatabaseMetaData metaData = con.getMetaData();
            // The isolation level is set on the connection itself, so it stays in force for later
            // statements on the same connection, not only for this query.
            if (metaData.supportsTransactionIsolationLevel(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED)) {
                con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            stmt = con.createStatement();
            rset = stmt.executeQuery(query);
            ResultSetMetaData rsmd = rset.getMetaData();
            int numColumns = rsmd.getColumnCount();
            while (rset.next()) {
                HashMap<String, String> oneRow = new HashMap<String, String>();
                // JDBC columns are 1-based, so i runs from 1 to numColumns; with 3 columns that is
                // i = 1, 2, 3.
                for (int i = 1; i < numColumns + 1; i++) {
                    String columnName = rsmd.getColumnName(i);
                    String value = rset.getString(i);
                    if (value == null) {
                        value = "";
                    }
                    // Keyed by column name, so two columns with the same name leave only the later
                    // value in the row.
                    oneRow.put(columnName, value);
                }
                results.add(oneRow);
            }
            log.debug("Ilosc zwroconych wynikow : " + results.size());
            Date dtEnd = new Date();
            // Elapsed time in milliseconds from before the metadata check to after the last row
            // was read.
            log.debug("Przyblizony czas wykonania zapytania : " + (dtEnd.getTime() - dtStart.getTime()));
            return results;
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing the statement also closes its result set under JDBC rules.
            if (stmt != null) {
                stmt.close();
            }
        }
    }
    
    
        /**
         * Returns the first row only: after filling the map from a row it stops, because the map
         * is non-empty whenever the result has at least one column. With no rows it returns an
         * empty map, not null.
         */
        public static HashMap<String, String> executeOneResultQuery(Connection con, String query) throws Exception {
        HashMap<String, String> result = new HashMap<String, String>();
        Statement stmt = null;
        ResultSet rset = null;
        try {
            result = new HashMap<String, String>();
            Date dtStart = new Date();
            log.debug("Wykonanie zapytania   :" + query);
            DatabaseMetaData metaData = con.getMetaData();
            if (metaData.supportsTransactionIsolationLevel(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED)) {
                con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            stmt = con.createStatement();
            rset = stmt.executeQuery(query);
            ResultSetMetaData rsmd = rset.getMetaData();
            int numColumns = rsmd.getColumnCount();
            while (rset.next()) {
                for (int i = 1; i < numColumns + 1; i++) {
                    String columnName = rsmd.getColumnName(i);
                    String value = rset.getString(i);
                    if (value == null) {
                        value = "";
                    }
                    result.put(columnName, value);
                }
                if (result != null && !result.isEmpty()) {
                    break;
                }
            }
            Date dtEnd = new Date();
            log.debug("Przyblizony czas wykonania zapytania : " + (dtEnd.getTime() - dtStart.getTime()));
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
    
}
