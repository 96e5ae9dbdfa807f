/*
 * Reads supplier, account, SBU, CPK, payment-term, VAT and currency lists from the iScala
 * database, and checks whether an invoice is already recorded there. Each list method runs a
 * stored procedure, either as raw SQL text through executeQuery or through executeProcedure with a
 * year parameter. It then rewrites every row map so that the original column keys become Polish
 * field names holding trimmed values. Every database call takes a fresh connection from the JNDI
 * data source via getConnection and releases it through disconnect before returning, so no
 * connection is shared between calls. Failures are logged and come back as an empty list, a null
 * answer or a null connection rather than as exceptions.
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

import org.apache.log4j.Logger;

/**
 * Klasa realizaująca komunikację z systemem IScala.
 */
public class IScalaSystemIntegration {

	/**
	 * Shared log4j logger; every error path below only logs here, so the log is the only trace a
	 * failed call leaves.
	 */
	private static Logger log = Logger.getLogger(IScalaSystemIntegration.class);
	
	/**
	 * Arguments must not be null: each one is passed to String.replace before any database access,
	 * and a null throws NullPointerException there.
	 */
	public static List<Map<String,String>> getListContractor(String contractor_number, String vat_number, String contractor_name)
	{
		// The placeholders are filled by plain text substitution and sent as quoted literals in
		// the order VAT number, supplier number, name, which differs from this method's argument
		// order.
		String query = "WgetSupSca '@vat_number@','@contractor_number@','@contractor_name@'";
		// apostrofy podwajane, aby wartosci nie wychodzily poza literal SQL
		query = query.replace("@vat_number@", vat_number.replace("'", "''"));
		query = query.replace("@contractor_number@", contractor_number.replace("'", "''"));
		query = query.replace("@contractor_name@", contractor_name.replace("'", "''"));
		// On a connection or query failure this is an empty list, so the renaming loop below then
		// does nothing.
		List<Map<String,String>> results = executeQuery(query);
		
		for(Map<String,String> oneResult: results)
		{
			// Each rename puts the trimmed value under the new key and removes the old one; every
			// column read here must exist in the result, because get(...).trim() on a missing key
			// throws NullPointerException out of this method.
			oneResult.put("nip", oneResult.get("NIP").trim());
			oneResult.remove("NIP");
			
			oneResult.put("nazwa_dostawcy", oneResult.get("SupplierName").trim());
			oneResult.remove("SupplierName");
			
			oneResult.put("nr_dostawcy", oneResult.get("SupplierCode").trim());
			oneResult.remove("SupplierCode");
			
			// The account number is the three bank fields trimmed and joined with no separator,
			// e.g. "12 ", "3456" and " 789" give "123456789".
			String nr_rachunku = oneResult.get("BankGiroAC").trim() + oneResult.get("BankCode").trim() + oneResult.get("BankAccNo").trim();
			oneResult.put("nr_rachunku_bankowego", nr_rachunku);
			oneResult.remove("BankGiroAC");
			oneResult.remove("BankCode");
			oneResult.remove("BankAccNo");
			// BankOffice and SWIFTAddress are dropped without being copied to any new key.
			oneResult.remove("BankOffice");
			oneResult.remove("SWIFTAddress");
			
			oneResult.put("warunek_platnosci", oneResult.get("PaymentTerm").trim());
			oneResult.remove("PaymentTerm");
			
			oneResult.put("adres_dostawcy", oneResult.get("Street").trim());
			oneResult.remove("Street");
			
			oneResult.put("miasto", oneResult.get("City").trim());
			oneResult.remove("City");
			
			oneResult.put("kraj", oneResult.get("Country").trim());
			oneResult.remove("Country");
			
			oneResult.put("konto_rozrachunkowe", oneResult.get("AccString").trim());
			oneResult.remove("AccString");
		}
		
		return results;
	}
	
	/**
	 * The year goes in as a string bind parameter of executeProcedure, so it needs no quoting
	 * here; any failure yields an empty list.
	 */
	public static List<Map<String,String>> getListAccountsFin(String year)
	{
		List<Map<String,String>> results = executeProcedure("WgetAccSca", year);
		
		for(Map<String,String> oneResult: results)
		{
			oneResult.put("numer", oneResult.get("KontoFIN").trim());
			oneResult.remove("KontoFIN");
			
			oneResult.put("opis", oneResult.get("Nazwa").trim());
			oneResult.remove("Nazwa");
			
			oneResult.put("wymiary", oneResult.get("Wym").trim());
			oneResult.remove("Wym");		
		}
		
		return results;
	}
	
	/**
	 * The source keys here are lower case (kontoPLN, nazwa), and HashMap keys are case-sensitive,
	 * so they must match exactly the column names the driver reports.
	 */
	public static List<Map<String,String>> getListAccountsPln(String year)
	{
		List<Map<String,String>> results = executeProcedure("WgetAccPLNSca", year);
		
		for(Map<String,String> oneResult: results)
		{
			oneResult.put("numer", oneResult.get("kontoPLN").trim());
			oneResult.remove("kontoPLN");
			
			oneResult.put("opis", oneResult.get("nazwa").trim());
			oneResult.remove("nazwa");
		}
		
		return results;
	}
	
	/**
	 * Uses the same numer/opis key pair as the account lists, so callers can handle SBU, CPK and
	 * account rows alike.
	 */
	public static List<Map<String,String>> getListSbu(String year)
	{
		List<Map<String,String>> results = executeProcedure("WgetSBUSca", year);
		
		for(Map<String,String> oneResult: results)
		{
			oneResult.put("numer", oneResult.get("SBU").trim());
			oneResult.remove("SBU");
			
			oneResult.put("opis", oneResult.get("nazwa").trim());
			oneResult.remove("nazwa");		
		}
		
		return results;
	}
	
	public static List<Map<String,String>> getListCpk(String year)
	{
		List<Map<String,String>> results = executeProcedure("WgetCPKSca", year);
		
		for(Map<String,String> oneResult: results)
		{
			oneResult.put("numer", oneResult.get("CPK").trim());
			oneResult.remove("CPK");
			
			oneResult.put("opis", oneResult.get("nazwa").trim());
			oneResult.remove("nazwa");	
		}
		
		return results;
	}
	
	/**
	 * The procedure takes no arguments, so its bare name is sent as the whole SQL text through
	 * executeQuery.
	 */
	public static List<Map<String,String>> getListPaymentCode()
	{
		String query = "WgetPaymSca";
		List<Map<String,String>> results = executeQuery(query);
		
		for(Map<String,String> oneResult: results)
		{
			oneResult.put("warunek_platnosci", oneResult.get("Kod").trim());
			oneResult.remove("Kod");
			
			oneResult.put("warunek_platnosci_opis", oneResult.get("Opis").trim());
			oneResult.remove("Opis");
			
			// ilosc_dni keeps the string form of the column value, not a number.
			oneResult.put("ilosc_dni", oneResult.get("Ildni").trim());
			oneResult.remove("Ildni");		
		}
		
		return results;
	}
	
	public static List<Map<String,String>> getListVatCode()
	{
		String query = "WgetKodVatSca";
		List<Map<String,String>> results = executeQuery(query);
		
		for(Map<String,String> oneResult: results)
		{
			oneResult.put("kod_vat", oneResult.get("KodVAT").trim());
			oneResult.remove("KodVAT");
			
			oneResult.put("kod_vat_opis", oneResult.get("Opis").trim());
			oneResult.remove("Opis");
			
			oneResult.put("procent_vat", oneResult.get("ProcentVat").trim());
			oneResult.remove("ProcentVat");
			
			oneResult.put("konto", oneResult.get("Konto").trim());
			oneResult.remove("Konto");		
		}
		
		return results;
	}
	
	public static List<Map<String,String>> getListCurrencyCode()
	{
		String query = "WgetKodWalSca";
		List<Map<String,String>> results = executeQuery(query);
		
		for(Map<String,String> oneResult: results)
		{
			oneResult.put("kod_waluty", oneResult.get("KodWal").trim());
			oneResult.remove("KodWal");
			
			oneResult.put("waluta", oneResult.get("Opis").trim());
			oneResult.remove("Opis");		
		}
		
		return results;
	}
	
	/**
	 * Calls the WcheckInvScala function through a JDBC escape, where parameter 1 is the integer
	 * result and 2 to 4 are the inputs. It returns true only for result 1 and false for any other
	 * value. It returns null when any exception occurs, including a null connection from
	 * getConnection, which makes prepareCall throw.
	 */
	public static Boolean checkIfDocumentExistInIScala(String contractor_number, String invoice_number, String invoice_date)
	{
        Boolean answer = null;
       
        String query = "{ ? = call WcheckInvScala(?,?,?)}";

        Connection conn = null;
        CallableStatement cstmt = null;
        
        try 
        { 
        	conn = getConnection();
        	
        	cstmt = conn.prepareCall(query);
    		
        	cstmt.registerOutParameter(1, java.sql.Types.INTEGER);
        	cstmt.setString(2, contractor_number);
        	cstmt.setString(3, invoice_number);
        	cstmt.setString(4, invoice_date);
        	cstmt.execute();
        	// getInt returns 0 for SQL NULL, so a NULL result is read as false.
        	Integer result = cstmt.getInt(1); 
        	
        	if(result == 1)
        	{
        		answer = true;
        	}
        	else
        	{
        		answer = false;
        	}
        	
        }
        catch (Exception e)
        {
             log.error(e.getMessage(),e);
             // The finally block still runs after this return, closing the statement and the
             // connection.
             return answer;
        }
        finally
        {
        	if(cstmt != null)
        	{
        		try
        		{
        			cstmt.close();
        		}
        		catch(Exception e)
        		{
        			log.error(e.getMessage(),e);
        		}
        	}
        	if (conn != null) disconnect(conn);
        }
        
        return answer;
	}
	
    /**
     * Metoda pobierajaca polaczenie z baza iScala ze zrodla danych JNDI iScalaResource.
     * W razie bledu zwraca null.
     * @return
     * @throws SQLException
     * @throws ClassNotFoundException 
     */
    public static Connection getConnection()
                    throws SQLException,ClassNotFoundException
            {
        // A new InitialContext is built on every call. Callers must check the returned connection
        // for both null and closed.
        log.trace("************************* getConnection() ********************");
        long nStart = System.currentTimeMillis();
        
        Connection con = null;           
        InitialContext initialContext;
        
        try 
        {
            initialContext = new InitialContext();
            
            // pobranie z jndi zrodla danych iScala
	        DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/iScalaResource");
	        
			// If the lookup or this call fails, con stays null. If the closed check below throws,
			// con is already assigned, so the closed connection is what gets returned.
			con = dataSource.getConnection();
	        
	        if(con.isClosed())
			{
	        	throw new Exception("Uzyskane połączenie jest zamknięte.");
			}
			else
			{  
				log.debug("Pomyślnie połączono z bazą "+"IFS ");
			}       
        }
        
        catch (Exception e)
        {
            // Every exception ends here, so callers learn of a failure only through the return
            // value, never through the declared exceptions.
            log.error(e.getMessage(), e);
        }        

        // The elapsed time is measured only for trace logging and has no other effect.
        if(log.isTraceEnabled())
		{
			long nStop = System.currentTimeMillis();
			log.trace("Connected in : "+(nStop-nStart));
		}
        
        return con;
 
    }
    
    /**
     * Metoda zamykająca połączenie z bazą.
     * @param conn
     */
    public static void disconnect(Connection conn)
    {
        // A null or already closed connection only produces a warning, which lets
        // executeQuery(String) call this again on a connection that the two-argument executeQuery
        // has already closed.
        log.trace("************************* disconnect() ********************");
        long nStart = System.currentTimeMillis();
        
        try
	    {
	        if(conn == null)
			{
			    log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");          
			}
			else if(conn.isClosed())
			{
				log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
			}
			else
			{
				conn.close();
			}
	    }
	    catch (Exception e)
	    {
	        log.error(e.getMessage(),e);
	    }
        
        if(log.isTraceEnabled())
		{
			long nStop = System.currentTimeMillis();
			log.trace("Disconnected in : "+(nStop-nStart));
		}
    }
    
    /**
     * Metoda wykonująca zapytanie na nowo pobranym połączeniu.
     * @param query
     * @return
     */
    public static List<Map<String,String>> executeQuery(String query)
    {
    	// Starts as an empty list, so a failure returns empty rather than null.
    	List<Map<String,String>> odp = new ArrayList<Map<String,String>>();
    	Connection connection = null;
    	try
    	{
    		connection = getConnection();
			// The two-argument overload disconnects the connection in its own finally block, so
			// the disconnect below normally just logs that it is already closed.
			odp = IScalaSystemIntegration.executeQuery(connection, query);
		}
    	catch (SQLException e) 
    	{
    		log.error(e.getMessage(),e);
    		return odp;
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage(),e);
    		return odp;
		}
    	finally 
    	{
			if(connection != null) disconnect(connection);
		}
		
		return odp;
    }

    /**
     * Metoda wykonująca zapytanie na zadanym połączeniu.
     * @param con
     * @param query
     * @return
     * @throws SQLException
     */
    public static List<Map<String,String>> executeQuery(Connection con, String query)
                    throws SQLException
    {
        // Runs one SQL text. If the text contains INSERT or UPDATE it executes an update and
        // returns nothing; otherwise it returns every row as a column-name-to-string map. The
        // given connection is disconnected on exit in every case, so callers cannot reuse it
        // afterwards.
        log.trace("************************* executeQuery() ********************");
        long nStart = System.currentTimeMillis();
        
        Statement stmt = null;
        ResultSet rset = null;        
        List<Map<String,String>> results = new ArrayList<Map<String,String>>();
        
        // proba counts attempts and petla marks success; with the bound of 1 the body runs exactly
        // once.
        int proba = 0;
        boolean petla = true;
        while(petla && proba < 1)
        {
            proba++;
            try
            {
                // A null or closed connection is replaced by a fresh one; if that also fails, the
                // else branch only logs and an empty list is returned.
                if(con == null || con.isClosed()) con = getConnection();
                
	            if(con != null && !con.isClosed())
	            {                
	            	log.debug("ExeccuteQuery: "+query);
	                // This is a case-sensitive substring test on the whole text, so "insert into
	                // ..." in lower case takes the query path, and any text containing UPDATE, a
	                // procedure name included, takes the update path and returns no rows.
	                if(query.contains("INSERT") || query.contains("UPDATE"))
	                {
	                    stmt = con.createStatement();
	                    // In JDBC a timeout of 0 means no limit, so a slow procedure blocks the
	                    // caller for as long as it runs.
	                    stmt.setQueryTimeout(0);
	                    stmt.executeUpdate(query);
	                    petla = false;
	                }
	                else
	                {	      
		                DatabaseMetaData metaData = con.getMetaData();
		                // Read-uncommitted isolation is set only when the driver reports support
		                // for it, letting reads see rows other transactions have not yet
		                // committed.
		                if(metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
		                {
		                	con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		                }			    	
	                
	                    int i = 0;
	                    stmt = con.createStatement();
	                    stmt.setQueryTimeout(0);
	                    rset = stmt.executeQuery(query);	                    
	                    ResultSetMetaData rsmd = rset.getMetaData();
	                    int numColumns = rsmd.getColumnCount();
	                     while(rset.next())
	                     {
	                    	Map<String,String> oneRow = new HashMap<String,String>();
	                        for (i = 1; i < numColumns + 1; i++)
	                        {
	                            String columnName = rsmd.getColumnName(i);
	                            // Values are fetched by column name, so with duplicate names the
	                            // first matching column is read and the map keeps one entry per
	                            // name; SQL NULL becomes the empty string.
	                            Object obj = rset.getObject(columnName);
	                            String value = "";
	                            if(obj != null)
	                            {
	                                value = obj.toString();
	                            }
	                            oneRow.put(columnName, value);
	                        }
	                        results.add(oneRow);
	                     }              
	                    petla = false;
	                }
	            }
                else
                {
                    log.debug("Brak połączenia z bazą");
                }
            }
            catch(SQLException e)
            {
                log.error("Blad w momencie wywolywania zapytania, próba nr: "+proba);
                log.error(e.getMessage(),e);
                // Clearing drops rows collected before the failure, so an SQLException never
                // yields a partial list.
                results.clear();
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
            finally
            {
                try
                {
                	// The statement is closed before its result set, and the connection is then
                	// disconnected whether the query succeeded or failed.
                	if (stmt != null) stmt.close();
                    if(rset != null) rset.close();
                    // zamknij polaczenie z baza
                    if (con != null) disconnect(con);                    
                }
                catch(SQLException e)
                {
                    log.error("Blad w momencie zamykania Statement/ResultSet");
                    log.error(e.getMessage(),e);
                }
            }
        }
        
        if(log.isTraceEnabled())
		{
			long nStop = System.currentTimeMillis();
			log.trace("Query executed in : "+(nStop-nStart));
		}
        
        return results;
    }
    
    /**
     * Metoda wywolujaca procedure skladowana z jednym parametrem na nowo pobranym polaczeniu.
     * @param procedure
     * @param param
     * @return
     */
    private static List<Map<String,String>> executeProcedure(String procedure, String param)
    {
        // Unlike executeQuery, this method checks the connection itself and returns an empty list
        // early when it is null or closed. The finally block still runs after that early return.
        List<Map<String,String>> results = new ArrayList<Map<String,String>>();
        Connection con = null;
        CallableStatement cstmt = null;
        ResultSet rset = null;
        try
        {
            con = getConnection();
            if(con == null || con.isClosed())
            {
                log.debug("Brak połączenia z bazą");
                return results;
            }
            DatabaseMetaData metaData = con.getMetaData();
            if(metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
            {
                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            // The procedure name is put directly into the call text, e.g. "WgetSBUSca" gives
            // "{call WgetSBUSca(?)}", and param is bound as its only argument.
            cstmt = con.prepareCall("{call " + procedure + "(?)}");
            cstmt.setQueryTimeout(0);
            cstmt.setString(1, param);
            rset = cstmt.executeQuery();
            ResultSetMetaData rsmd = rset.getMetaData();
            int numColumns = rsmd.getColumnCount();
            while(rset.next())
            {
                Map<String,String> oneRow = new HashMap<String,String>();
                for (int i = 1; i < numColumns + 1; i++)
                {
                    String columnName = rsmd.getColumnName(i);
                    Object obj = rset.getObject(columnName);
                    // SQL NULL is stored as the empty string, so later trim() calls on these
                    // values do not hit null.
                    oneRow.put(columnName, obj != null ? obj.toString() : "");
                }
                results.add(oneRow);
            }
        }
        catch(Exception e)
        {
            log.error(e.getMessage(),e);
            // Any failure, including one partway through reading rows, leaves the caller an empty
            // list.
            results.clear();
        }
        finally
        {
            try
            {
                if(rset != null) rset.close();
                if(cstmt != null) cstmt.close();
            }
            catch(SQLException e)
            {
                log.error(e.getMessage(),e);
            }
            // The connection is released after the result set and statement, whether the call
            // succeeded or failed.
            if(con != null) disconnect(con);
        }
        return results;
    }
    
    /**
     * Looks the supplier up by number alone, with an empty VAT number and name. It returns the
     * settlement account of the last row whose konto_rozrachunkowe is non-empty, or null when no
     * row qualifies or the lookup fails.
     */
    public static String getContractorAccount(String contractor_number)
    {
    	String answer = null;
    	List<Map<String,String>> results = getListContractor(contractor_number, "", "");
    	for(Map<String,String> oneResult: results)
		{
    		String value = oneResult.get("konto_rozrachunkowe");
    		if(value != null && value.compareTo("") != 0) answer = value;
		}
    	return answer;
    }
}
