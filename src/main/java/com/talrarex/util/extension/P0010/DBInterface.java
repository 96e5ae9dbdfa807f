/*
 * Looks up user logins through the position and organisational-unit tables, and Movex connection
 * settings through pm_cust_swd_zaklad. Each lookup builds a parameterised SQL string, a
 * LinkedHashMap of selected columns with their Hibernate types, and a map of named parameters, all
 * handed to CreateQuery.createHibrenateQuery. Rows are read back by walking that map's key set in
 * insertion order. The one-argument getMovexConnectionData turns a plant code into company,
 * division and library and then calls the three-argument overload. That overload also encrypts a
 * plain stored password in place. The static getDatabaseConnection and disconnect open a JNDI
 * DataSource connection named by a dnsname entry and close it again.
 */
package com.talrarex.util.extension.P0010;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DBInterface {
    public static Logger log = Logger.getLogger(DBInterface.class);

    /**
     * Shared by the three user-lookup methods; both getMovexConnectionData overloads create their
     * own CreateQuery instead.
     */
    CreateQuery queryCreator = new CreateQuery();

    /**
     * funkcja pobiera loginID użytkownika na podsatwie symbol stanowiska
     * @param positionSymbol
     * @return
     */
    public String getUserNameByPositionSymbol(String positionSymbol) {

        String sQuery;
        String userName = null;
        LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
        HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
        hmQueryIds.put("userid", StandardBasicTypes.STRING);
        // Joins a position to its holder in usertable by objectid and returns the holder's userid
        // login; :symbol is bound from hmWhereCondition.
        sQuery = "select usertable.userid userid from pm_positions join usertable on usertable.objectid = pm_positions.userid where positionsymbol = (:symbol)";

        hmWhereCondition.put("symbol", positionSymbol);
        // wywolanie zapytania
        List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
        Set<String> setQueryIds = hmQueryIds.keySet();

        // Every returned row overwrites userName, so with several holders of one symbol the last
        // row wins, and with no rows null is returned.
        for (int rowIndex = 0; rowIndex < result.size(); rowIndex++) {
            // With a single selected column the row is taken as the value itself rather than
            // indexed as an Object[], and cast straight to String.
            Object row = result.get(rowIndex);
            for (String sQueryIdsKey : setQueryIds) {
                Object column = row;
                if (sQueryIdsKey.compareToIgnoreCase("userid") == 0) {
                    userName = (String) column;
                }
            }
        }

        return userName;

    }

    /**
     * funkcja pobiera loginID dyrektora jednostki organizacyjnej
     * @param unit nazwa jednostki organizacyjnej
     * @return
     */
    public String getDirectorNameByOrganizationalUnit(String unit) {

        String sQuery;
        String directorName = null;
        LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
        HashMap<String, String> hmWhereCondition = new HashMap<String, String>();

        hmQueryIds.put("userid", StandardBasicTypes.STRING);
        hmWhereCondition.put("unit", unit);

        // The inner select finds the director position of the unit named by :unit, and the outer
        // select returns the userid assigned to that position; the embedded tab only separates SQL
        // tokens.
        sQuery = "select userid from pm_userposition where positionid="
               + "( select directorpositionid from pm_organizationalunits"
               + "\twhere organizationalunitname = (:unit) )";

        // wywolanie zapytania
        List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
        Set<String> setQueryIds = hmQueryIds.keySet();

        // Same row handling as getUserNameByPositionSymbol: the last row's userid is returned, or
        // null when the unit or its director position has no match.
        for (int rowIndex = 0; rowIndex < result.size(); rowIndex++) {
            Object row = result.get(rowIndex);
            for (String sQueryIdsKey : setQueryIds) {
                Object column = row;
                if (sQueryIdsKey.compareToIgnoreCase("userid") == 0) {
                    directorName = (String) column;
                }
            }
        }

        return directorName;
    }

    /**
     * funkcja pobiera loginID przełożonego na podstawie loginID użytkownika
     * @param userName
     * @return
     */
    public String getUserNameofSuperior(String userName) {

        String sQuery;
        String superiorName = null;
        LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
        HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
        hmQueryIds.put("userid", StandardBasicTypes.STRING);
        hmWhereCondition.put("userName", userName);

        // Walks three levels: the user's positionid in pm_userposition, that position's
        // higherpositionid in pm_positions (id is cast to varchar before comparing it with
        // positionid), and the userid holding the higher position.
        sQuery = "select userid from pm_userposition where positionid="
               + "( select higherpositionid from pm_positions "
               + "where cast(id as varchar) = "
               + "(select positionid from pm_userposition "
               + "where  userid = (:userName)))";

        // wywolanie zapytania
        List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
        Set<String> setQueryIds = hmQueryIds.keySet();

        // Returns the last matching superior login, or null when the user has no position or the
        // higher position has no holder.
        for (int rowIndex = 0; rowIndex < result.size(); rowIndex++) {
            Object row = result.get(rowIndex);
            for (String sQueryIdsKey : setQueryIds) {
                Object column = row;
                if (sQueryIdsKey.compareToIgnoreCase("userid") == 0) {
                    superiorName = (String) column;
                }
            }
        }

        return superiorName;
    }

    /**
     * funkcja pobiera parametry połączenia do Movexa, zak zabezpieczonych w hasłach zmienne są zaszyfrowane.
     * @param sZaklad
     * @return
     */
    public HashMap<String, String> getMovexConnectionData(String sZaklad) {
        LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
        HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
        HashMap<String, String> hmResult = new HashMap<String, String>();

        // Keys are inserted in the SELECT order, since the loop below assigns row[0], row[1] and
        // row[2] to keys in insertion order.
        hmQueryIds.put("company", StandardBasicTypes.STRING);
        hmQueryIds.put("division", StandardBasicTypes.STRING);
        hmQueryIds.put("library", StandardBasicTypes.STRING);
        
        hmWhereCondition.put("zaklad", sZaklad);
        
        Set<String> setQueryIds = hmQueryIds.keySet();
        String sQuery = "SELECT company, division, library FROM"
                + " pm_cust_swd_zaklad WHERE zaklad=(:zaklad)";

        
        // wywolanie zapytania
        CreateQuery queryCreator = new CreateQuery();
        List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
       
        Iterator<Object[]> rowIterator = result.iterator();
        // Only the first row is used; when the plant code has no row, hmResult stays empty and the
        // three lookups below yield null, which are passed on unchanged.
        if (rowIterator.hasNext()) {
            Object[] row = rowIterator.next();
            int columnIndex = 0;
            for (String sQueryIdsKeyIterator : setQueryIds) {
                Object column = row[columnIndex];

                hmResult.put(sQueryIdsKeyIterator, (String)column);
                columnIndex++;
            }
        }
        
        String sLibrary = hmResult.get("library");
        String sDivision = hmResult.get("division");
        String sCompany = hmResult.get("company");

        return getMovexConnectionData(sCompany, sDivision, sLibrary);
    }

    /**
     * metoda pobiera dane do połączenia z Movexem
     * @param sCompany
     * @param sDivision
     * @param sLibrary
     * @return
     */
    public HashMap<String, String> getMovexConnectionData(String sCompany, String sDivision, String sLibrary) {
        LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
        HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
        HashMap<String, String> hmResult = new HashMap<String, String>();

        // The i-th value of a row is stored under the i-th key of this map, so the key order
        // decides which column each result entry receives.
        hmQueryIds.put("dnsname", StandardBasicTypes.STRING);
        hmQueryIds.put("dbusername", StandardBasicTypes.STRING);
        hmQueryIds.put("dbpassword", StandardBasicTypes.STRING);
        hmQueryIds.put("dbauth", StandardBasicTypes.STRING);
        
        hmQueryIds.put("company", StandardBasicTypes.STRING);
        hmQueryIds.put("division", StandardBasicTypes.STRING);
        hmQueryIds.put("library", StandardBasicTypes.STRING);
        
        hmWhereCondition.put("company", sCompany);
        hmWhereCondition.put("division", sDivision);
        hmWhereCondition.put("library", sLibrary);
        
        Set<String> setQueryIds = hmQueryIds.keySet();
        String sQuery = "SELECT dnsname, dbusername, dbpassword, company, division, library, dbauth FROM"
                + " pm_cust_swd_zaklad WHERE company=(:company) AND division=(:division) AND library=(:library)";

        
        // wywolanie zapytania
        CreateQuery queryCreator = new CreateQuery();
        List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
       
        Iterator<Object[]> rowIterator = result.iterator();
        // Only the first matching row is read; with no match an empty map is returned, so callers
        // get null for every key.
        if (rowIterator.hasNext()) {
            Object[] row = rowIterator.next();
            int columnIndex = 0;
            for (String sQueryIdsKeyIterator : setQueryIds) {
                Object column = row[columnIndex];
                
                // Passwords are kept in the table with an enc_ prefix once encrypted; every other
                // column is copied as it is.
                if (sQueryIdsKeyIterator.compareTo("dbpassword") == 0) {
                    String sPassword = (String) column;
                    if (sPassword.startsWith("enc_")) {
                        /*encrypted*/
                        sPassword = sPassword.substring(4);
                        SecretKeySpec skeySpec = new SecretKeySpec(DesEncrypter.rawKey, "DES");
                        DesEncrypter encrypter = new DesEncrypter(skeySpec);
                        String decrypted = encrypter.decrypt(sPassword);
                        hmResult.put(sQueryIdsKeyIterator, decrypted);
                    } else {
                        // store not encrypted
                        hmResult.put(sQueryIdsKeyIterator, (String)column);

                        // The plain password has already been put into hmResult above; here it is
                        // encrypted and prefixed with enc_, so the row can be updated and later
                        // reads take the decrypt branch.
                        SecretKeySpec skeySpec = new SecretKeySpec(DesEncrypter.rawKey, "DES");
                        DesEncrypter encrypter = new DesEncrypter(skeySpec);
                        String encrypted = encrypter.encrypt(sPassword);
                        sPassword = "enc_"+encrypted;

                        String sQueryExec = "update pm_cust_swd_zaklad SET dbpassword=(:dbpassword)"
                                + " WHERE company=(:company) AND division=(:division) AND library=(:library)";
                        LinkedHashMap<String, String> hmQueryValue = new LinkedHashMap<String, String>();
                        hmQueryValue.put("dbpassword", sPassword);
                        // hmWhereCondition is reused for the update, so it is cleared and refilled
                        // with only the three key columns that identify the row.
                        hmWhereCondition.clear();
                        
                        hmWhereCondition.put("company", sCompany);
                        hmWhereCondition.put("division", sDivision);
                        hmWhereCondition.put("library", sLibrary);
                        
                        // The update runs inside the column loop, before the remaining columns are
                        // copied, on the same CreateQuery instance as the select.
                        queryCreator.executeHibrenateQuery(sQueryExec, hmQueryValue, hmWhereCondition);

                    }
                } else {
                    hmResult.put(sQueryIdsKeyIterator, (String)column);
                }
                columnIndex++;
            }
        }
        
        return hmResult;
    }


    /**
     * funkcja nawiązuje połączenie z lokalną bazą danych.
     * @param hmConnectionParams
     * @return
     * @throws Exception
     */
    public static Connection getDatabaseConnection(HashMap<String, String> hmConnectionParams)
        throws Exception {
        log.info("getDatabasConnection started");

        // The dnsname entry names a JNDI resource under java:comp/env, e.g. jdbc/Local is looked
        // up as java:comp/env/jdbc/Local; without that key no lookup happens and an Exception is
        // thrown.
        if (hmConnectionParams.containsKey("dnsname")) {
            
            Connection con = null;
            String sDNSName = hmConnectionParams.get("dnsname");
            
            String sResourceName = "java:comp/env/" + sDNSName;
            log.debug("Próba połączenia do zasobu:" + sResourceName);
            InitialContext initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext
                    .lookup(sResourceName);

            // The caller owns the returned connection and must close it, for example with
            // disconnect.
            con = dataSource.getConnection();
            log.debug("Nawiązano połączenie do bazy:" + sDNSName);
            return con;
        } else {
            throw new Exception(
                    "Brak zdefiniowanego klucza dsnname."
                    + " Brak możliwosci połączenia z bazą.");
        }
    }

    /** Metoda zwalniająca połączenie z bazą danych
     * @param Connection conn - połączenie z bazą danych
     */
    public static void disconnect(Connection conn) throws SQLException {
        log.trace("************************* disconnect() ********************");
        long nStart = System.currentTimeMillis();

        try {
            // A null or already closed connection is only logged as a warning, so calling
            // disconnect twice does not throw.
            if (conn == null) {
                log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
            } else if (conn.isClosed()) {
                log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
            } else {
                conn.close();
            }
        } catch (SQLException e) {
            // The original exception is logged with its stack trace; the rethrown SQLException
            // carries only its message.
            log.error(e.getMessage(), e);
            throw new SQLException(e.getMessage());
        }

        // The start time is always taken, but the elapsed milliseconds are computed and logged
        // only at trace level.
        if (log.isTraceEnabled()) {
            long nStop = System.currentTimeMillis();
            long nTime = nStop - nStart;
            log.trace("Disconnected in : " + nTime);
        }
    }

       
}
