/*
 * Obtains JDBC connections from JNDI data sources, runs SQL text or stored-procedure calls on the
 * IFS source and turns the results into string maps. The overloads without a connection open one
 * through getConnection, delegate to the overload that takes a connection, and close it with
 * disconnect in a finally block; overloads given a connection leave closing it to the caller. A
 * query yields one map per row keyed by column name, and a procedure call yields its OUT parameter
 * values keyed by the names supplied in the parameter arrays. Most errors are logged instead of
 * thrown, so callers get an empty list or a null map.
 */
package com.talrarex.util.Integrations;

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

import org.apache.log4j.Logger;

public class IntegrationIFS {
    
    public static Logger log = org.apache.log4j.Logger.getLogger(IntegrationIFS.class);
    
    public static boolean prodSystem = true;
    
    /**
	 * 
	 * Nawiazuje polaczenie z baza MySql
	 * @return Connection
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
    public static Connection getConnectionMySql() throws SQLException, ClassNotFoundException {
        log.trace("************************* getConnectionMySql() ********************");
		long nStart = System.currentTimeMillis();
		Connection con=null;
        try{
            InitialContext initialContext = new InitialContext(); 
            // Failures here are logged and swallowed, so when the lookup or getConnection fails
            // the caller receives null and must check for it.
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/MySqlZlomrex"); 
            con = dataSource.getConnection();
            
            if(con.isClosed()){ throw new Exception("Uzyskane połączenie jest zamknięte."); }

            log.debug("Pomyślnie połączono z bazą MySql ");
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }
        
		// nStart is taken before the JNDI lookup, so the logged time includes lookup and pool
		// wait; it is computed and logged only when trace logging is on.
		if(log.isTraceEnabled())
		{
			long nStop=System.currentTimeMillis();
			log.trace("Connected in : "+(nStop-nStart));
		}
		return con;
	}
    
    /**
	 * 
	 * Nawiazuje polaczenie - obecnie IFSResource
	 * @return Connection
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
    public static Connection getConnection() throws SQLException, ClassNotFoundException {
        log.trace("************************* getConnection() ********************");
		long nStart = System.currentTimeMillis();
		Connection con=null;
        try{
            InitialContext initialContext = new InitialContext(); 
            // Unlike getConnectionMySql(), any failure is thrown to the caller as an
            // SQLException.
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/IFSResource"); 
            con = dataSource.getConnection();
            
            // Throwing here sends a closed connection through the same catch block, which wraps it
            // in an SQLException for the caller.
            if(con.isClosed()){ throw new Exception("Uzyskane połączenie jest zamknięte."); }

            log.debug("Pomyślnie połączono z bazą IFS ");
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            throw new SQLException(e.getMessage(), e);
        }
        
		if(log.isTraceEnabled())
		{
			long nStop=System.currentTimeMillis();
			log.trace("Connected in : "+(nStop-nStart));
		}
		return con;
	}
    
    /**
	 * 
	 * Zamyka polaczenie.
	 * @param conn - Connection to close
	 */
	public static void disconnect(Connection conn)
	{
		log.trace("************************* disconnect() ********************");
		long nStart = System.currentTimeMillis();
		try 
		{
			// Null or already closed connections only produce a warning, and close errors are
			// logged, so callers never get an SQLException from this method.
			if(conn==null) log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
			else if(conn.isClosed()) log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
			else
				conn.close();
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(),e);
		}
		if(log.isTraceEnabled())
		{
			long nStop=System.currentTimeMillis();
			log.trace("Disconnected in : "+(nStop-nStart));
		}
	}
    
    /**
	 * Wykonuje zapytanie w bazie IFS
	 * @param query
	 * @return
	 */
	public static List<Map<String, String>> executeQuery(String query)
	{
        List<Map<String, String>> odp = new ArrayList<Map<String, String>>();
        Connection connection = null;
		try {
			// Each call opens its own connection, and the finally block returns it even when the
			// query fails.
			connection = IntegrationIFS.getConnection();
            odp = executeQuery(connection, query);
		} catch (SQLException e) {
			log.error(e.getMessage(),e);
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage(),e);
		} finally {
            // The connection stays null when getConnection threw, so there is nothing to close.
            if (connection != null) {
                IntegrationIFS.disconnect(connection);
            }
        }
        
		// On an SQLException or ClassNotFoundException this is still the initial empty list, so
		// callers cannot tell a failure from a query with no rows.
		return odp;
	}
    
    /**
	 * 
	 * Wykonuje podane zapytanie na podanym polaczeniu.
	 * @param con - polaczenie
	 * @param query - zapytanie
	 * @return
	 * @throws SQLException
	 */
	public static List<Map<String, String>> executeQuery(Connection con, String query ) throws SQLException 
	{
		log.trace("************************* executeQuery() ********************");
		long nStart = System.currentTimeMillis();

		Statement stmt = null;
		ResultSet rset = null;
        
        List<Map<String, String>> results = new ArrayList<Map<String,String>>();

		try 
		{
			// A null or closed connection gives an empty list with only a debug message, not an
			// exception.
			if(con != null && !con.isClosed())
            {
                log.debug("ExeccuteQuery: " + query);
                // The check is case-sensitive and looks only at the start of the text. Such
                // statements run as updates and return an empty list.
                if(query.trim().startsWith("INSERT") || query.trim().startsWith("UPDATE")){
                    stmt = con.createStatement();
                    stmt.executeUpdate(query);
                }
                else{
                    //izolacja READ_UNCOMMITTED, jesli baza ja obsluguje
                    DatabaseMetaData dbmd = con.getMetaData();
                    // The isolation level is changed on the caller's connection and is not
                    // restored here, so it stays in effect for later work on that connection.
                    if (dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                        con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    }      
                    stmt = con.createStatement();
                    rset = stmt.executeQuery(query);

                    ResultSetMetaData rsmd = rset.getMetaData();
                    int numColumns = rsmd.getColumnCount();

                    while(rset.next()){
                        Map<String, String> oneRow = new HashMap<String, String>();
                        // JDBC columns are numbered from 1, so the loop runs from 1 through
                        // numColumns inclusive.
                        for(int i=1; i<numColumns+1; i++){                  
                            String columnName = rsmd.getColumnName(i);
                            // Values are read by column name, so two columns with the same name
                            // share one map key and the row keeps a single value for it.
                            Object obj = rset.getObject(columnName);
                            // SQL NULL becomes an empty string; for a row with ID=5 and NAME null
                            // the map is {ID="5", NAME=""}, so NULL and '' look the same to
                            // callers.
                            String value = "";
                            if(obj != null){
                                value = obj.toString();
                            }                               
                            oneRow.put(columnName, value);
                        }
                        results.add(oneRow);
                    }
                }
            }
            else{
                log.debug("Brak połączenia z bazą");
            }
		} 
		catch (SQLException e) 
		{
			log.error("Blad w momencie wywolywania zapytania");
			// Only SQLException reaches the caller; other exceptions, such as a
			// NullPointerException from a null query, are logged and the list built so far is
			// returned.
			throw e;
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
		}
		finally{
			try
			{
				if(stmt != null) stmt.close();
				if(rset != null) rset.close();
			}
			catch (SQLException e) 
			{
				log.error("Blad w momencie zamykania Statement/ResultSet");
				// A failure while closing is thrown out of the finally block, so it reaches the
				// caller even after the query itself succeeded.
				throw e;
			}
		}
        
		if(log.isTraceEnabled())
		{
			long nStop=System.currentTimeMillis();
			log.trace("Query executed in : "+(nStop-nStart));
		}
		return results;
	}
   
    /**
     * Calls the package-taking overload with ifsapp.MPM_PURCHASE_ORDER_API as the package.
     */
    public static HashMap<String, String> executeProcedure(String functionName,	ArrayList<Object[]> parameters){
        return executeProcedure("ifsapp.MPM_PURCHASE_ORDER_API", functionName, parameters);	
    }

	/**
	 * 
	 * Executes a procedure.
	 * @param packageName - package name (PL/SQL object)
	 * @param functionName - function name (PL/SQL object)
	 * @param parameters - function parameters : ( name, IN/OUT ); for OUT, name is used as the key of the returned value.
	 * @return HashMap of values returned from output parameters: Key= name, Value= value
	 */
	public static HashMap<String, String> executeProcedure(String packageName, String functionName,	ArrayList<Object[]> parameters){
		log.trace("************************* excetueProcedure() ********************");
		HashMap<String, String> out = null;
		Connection con = null;
        try{
            // A fresh connection is opened for this single call and closed in the finally block.
            con = getConnection();
            out = executeProcedure(packageName,functionName,parameters, con);        
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
        }
        finally{
            if(con != null){
                disconnect(con);
            }        
        }
		// Null when getConnection failed or when the call itself failed.
		return out;
	}
    
    
    /**
     * Uses ifsapp.MPM_PURCHASE_ORDER_API as the package on a connection the caller opened and must
     * close.
     */
    public static HashMap<String, String> executeProcedure(String functionName,	ArrayList<Object[]> parameters, Connection con){
        return executeProcedure("ifsapp.MPM_PURCHASE_ORDER_API", functionName, parameters, con);	
    }

	/**
	 * 
	 * Executes a procedure.
	 * @param packageName - package name (PL/SQL object)
	 * @param functionName - function name (PL/SQL object)
	 * @param parameters - function parameters
	 * @return HashMap of values returned from output parameters: Key= name, Value= value
	 */
	public static HashMap<String, String> executeProcedure(String packageName, String functionName,	ArrayList<Object[]> parameters, Connection con){
		log.trace("************************* excetueProcedure() ********************");
		long nStart = System.currentTimeMillis();

		CallableStatement cstmt = null;
        
        HashMap<String, String> answer = new HashMap<String, String>();
		try {
			//tworzenie polecenia
            String command = "{call " + packageName + "." + functionName + "(";
            for (int i = 0; i < parameters.size(); i++) {			
                command += "?";
                if (i != parameters.size() - 1) {
                    command += ",";
                }
            }
            command += ")}";
        
            log.debug("Command: " + command);
			ArrayList<Integer> outNrParam = new ArrayList<Integer>();

			cstmt = con.prepareCall(command);
            
            for(int i=0; i<parameters.size(); i++)
            {
            	//jesli out par
            	Object[] param = parameters.get(i);
            	// Each array needs at least two elements: index 1 decides direction, and any value
            	// other than OUT, ignoring case, is treated as IN; a null there raises an
            	// exception that makes the method return null.
            	if(param[1].toString().equalsIgnoreCase("OUT"))
            	{
                    log.debug("Param " + i + ": TYPE=OUT");
            		// Every OUT parameter is registered as VARCHAR, so its value is read back as a
            		// string; i+1 converts to JDBC's 1-based numbering, and that number is kept to
            		// read the value after execution.
            		cstmt.registerOutParameter(i+1, java.sql.Types.VARCHAR);
            		outNrParam.add(i+1);
            	}
            	else
            	{
                    if (param[0] != null) {
                        log.debug("Param " + i + ": TYPE=IN, VALUE=" + param[0].toString());
                        cstmt.setObject(i + 1, param[0]);
                    } else {
                        log.debug("Param " + i + ": TYPE=IN, VALUE=" + "NULL");
                        // A null IN value is bound as an empty string instead of SQL NULL.
                        cstmt.setObject(i + 1, "");
                    }
            	}
			}
			// Wywolanie polecenia
			cstmt.execute();
            	
			//teraz pobranie zwroconych parametrow
			for(int i=0;i<outNrParam.size();i++)
			{
				// For OUT parameters element 0 is the result key; with parameters [("A","IN"),
				// ("RESULT","OUT")] outNrParam is [2] and the answer is {RESULT=value}. A repeated
				// name keeps only the last value.
				String nameParam = parameters.get(outNrParam.get(i)-1)[0].toString();			
				String odp = cstmt.getString(outNrParam.get(i));
                if(odp != null){                                
                    log.debug("ODP: " + nameParam + " = " + odp);              
                }
                else{
                    log.debug("ODP: " + nameParam + " = " + "NULL");
                }
				// A NULL OUT value is stored as a null map value, unlike executeQuery, which turns
				// NULL into an empty string.
				answer.put(nameParam,odp);
			}

		} catch (SQLException e) {
            // Any failure discards OUT values already collected and returns null, so callers must
            // check for null before reading the map.
            answer = null;
			log.error(e.getMessage(), e);
		} catch (Exception e) {
            answer = null;
			log.error(e.getMessage(),e);
		}
		finally{
			try
			{
				// Only the statement is closed here; the connection belongs to the caller.
				if(cstmt != null) cstmt.close();
			}
			catch (SQLException e) 
			{
				log.error(e.getMessage(), e);
			}
		}
		if(log.isTraceEnabled())
		{
			long nStop=System.currentTimeMillis();
			log.trace("Procedure executed in : "+(nStop-nStart));
		}

		return answer;
	}
    
}
