/*
 * Runs stored procedures on an HR database and returns their output as maps keyed by column name.
 * Each public query method fills placeholders in a call string, lists the columns it wants with a
 * type tag, and hands both to executeProcedure or executeProcedureForList. Those two share one
 * static ODBC connection, opened lazily and reused, and are synchronized so only one runs at a
 * time. The account check instead uses a callable statement on a connection taken from
 * InternalDataBase and read by parameter position. Errors are logged and not rethrown, so callers
 * get null or partly filled results.
 */
package com.talrarex.util.extension.P0056;

import com.talrarex.CUF.util.extension.InternalDataBase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class HrSystemIntegration 
{
	private static Logger log = 
        Logger.getLogger( HrSystemIntegration.class );
     
	/**
	 * Shared by executeProcedure and executeProcedureForList and left open between calls;
	 * procedureCheckIfAccountIsIndividual never uses it.
	 */
	private static Connection con = null;
	
	private static void connectToHrSystem()
	{
		boolean needToConnect = true;
		try
		{
			// If isClosed itself throws, needToConnect stays true and a fresh connection is
			// attempted.
			if(con != null && ! con.isClosed() )
				needToConnect = false;
		
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}
		if(needToConnect)
		{
			try
		    {
			    log.debug("Connecting to HR system...");
			    
			    // Loading the bridge driver class registers it with DriverManager so the jdbc:odbc
			    // URL below can be resolved.
			    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			    
			    Properties prop = new Properties();
			    prop.put("charSet", "Cp1250");
			    
			    // If this fails, con keeps its previous value, so the caller's createStatement
			    // fails and is logged there.
			    con = DriverManager.getConnection("jdbc:odbc:kali12.30",prop);
			    
			    log.debug("Connected to HR system!");
		    }
		    catch (Exception ex)
		    {
		    	log.error(ex.getMessage(), ex);
	        }
		}
	}
	
	// Doubles single quotes so the value stays inside a quoted SQL literal
	private static String escapeSqlLiteral(String value)
	{
		if(value == null)
			return null;
		// Example: O'Neil becomes O''Neil.
		return value.replace("'", "''");
	}
	
	// Renders the value as a plain integer literal for an unquoted SQL argument
	private static String toIntegerLiteral(String value)
	{
		// Throws NumberFormatException for non-numeric text and NullPointerException for null; "
		// 0042 " becomes "42", so only digits and an optional minus sign reach the call text.
		return String.valueOf(Long.parseLong(value.trim()));
	}
	
	/**
	 * userIp wins when both are given: "15" yields {call procpr@onn_inn(15,'')}; otherwise the IP
	 * slot is left empty and the PESEL is quoted. At least one argument must be non-null, because
	 * a null replacement passed to String.replace throws.
	 */
	public static HashMap<String, Object> getUserDataByIpOrPesel(String userIp, String userPesel)
	{
		String procedureCall = "{call procpr@onn_inn(@userIp@,'@userPesel@')}";
		if(userIp != null)
			procedureCall = procedureCall.replace("@userIp@", toIntegerLiteral(userIp)).replace("@userPesel@", "");
		else
			procedureCall = procedureCall.replace("@userIp@", "").replace("@userPesel@", escapeSqlLiteral(userPesel));
	
		// Each entry pairs a result column name, which also becomes the map key, with a tag of
		// string, integer, double or date; executeProcedure silently skips any other tag.
		ArrayList<Object[]> outParameters = new ArrayList<>();
		outParameters.add(new Object[]{"IP", "integer"});
		outParameters.add(new Object[]{"NAZWISKO", "string"});
		outParameters.add(new Object[]{"IMIE", "string"});
		outParameters.add(new Object[]{"PESEL", "string"});
		outParameters.add(new Object[]{"DZA", "date"});
		outParameters.add(new Object[]{"DZ", "date"});
		outParameters.add(new Object[]{"JEDORG", "string"});
		outParameters.add(new Object[]{"WY", "double"});
		outParameters.add(new Object[]{"PRZ", "integer"});
		
		// With several rows the later ones overwrite earlier values, and with no rows the map is
		// empty rather than null.
		return executeProcedure(procedureCall, outParameters);
	}

	public static HashMap<String, Object>  getUserHolidaysData(String userIp, String year)
	{
		String procedureCall = "{call procur@onn_inn(@userIp@,'@year@')}";
		// Both arguments are required: a null or non-numeric userIp throws before any call is
		// made.
		procedureCall = procedureCall.replace("@userIp@", toIntegerLiteral(userIp)).replace("@year@", escapeSqlLiteral(year));
		
		ArrayList<Object[]> outParameters = new ArrayList<>();
		outParameters.add(new Object[]{"IP", "integer"});
		outParameters.add(new Object[]{"URLZ", "double"});
		outParameters.add(new Object[]{"LIMB", "double"});
		outParameters.add(new Object[]{"DOD", "double"});
		outParameters.add(new Object[]{"DATAD", "date"});
		outParameters.add(new Object[]{"URLW", "double"});
		outParameters.add(new Object[]{"URLD", "double"});
		outParameters.add(new Object[]{"URLG", "double"});
		outParameters.add(new Object[]{"DATDD", "date"});
		outParameters.add(new Object[]{"LDD", "double"});
		outParameters.add(new Object[]{"WDD", "double"});
		outParameters.add(new Object[]{"URLZAD", "integer"});
		outParameters.add(new Object[]{"LSZ", "double"});
		outParameters.add(new Object[]{"WSZ", "double"});
		
		return executeProcedure(procedureCall, outParameters);
	}
	
	public static ArrayList<HashMap<String, Object>> getUsersForOrganizationalUnit(String unit)
	{
		String procedureCall = "{call proczast@onn_inn('@unit@')}";
		procedureCall = procedureCall.replace("@unit@", escapeSqlLiteral(unit));
		
		ArrayList<Object[]> outParameters = new ArrayList<>();
		outParameters.add(new Object[]{"IP", "integer"});
		outParameters.add(new Object[]{"NAZWISKO", "string"});
		outParameters.add(new Object[]{"IMIE", "string"});
		outParameters.add(new Object[]{"JEDORG", "string"});
		
		// Gives one map per returned row, in row order, or null if the query failed.
		return executeProcedureForList(procedureCall, outParameters);
		
	}
	
	public static Boolean checkIfApplicationExistInHrSystem(String applicationNumber)
	{
		String procedureCall = "{call procwniosek@onn_inn('@applicationNumber@')}";
		procedureCall = procedureCall.replace("@applicationNumber@", escapeSqlLiteral(applicationNumber));
		
		ArrayList<Object[]> outParameters = new ArrayList<>();
		outParameters.add(new Object[]{"WN", "integer"});
		
		// Null here means the call threw and the error was logged; an empty map leaves WN null and
		// falls through to false.
		HashMap<String, Object> results = executeProcedure(procedureCall, outParameters);
		if(results == null)
			return null;
		Integer wynik = (Integer)results.get("WN");
		if(wynik != null && wynik == 1)
			return true;
		else
			return false;
	}
			
	public static Boolean checkIfAccountIsIndividual(String userLogin)
	{
//		-1 – konto nie istnieje w AD
//		0 – konto należące do systemu (zasób, dostęp, główne, serwisowe, itp)
//		0 <x – konto indywidualne (pracownik)

		String procedureCall = Shark.getInstance().getProperties().getProperty("URLOPY_PROC_STRING");
		// Without the URLOPY_PROC_STRING property this default is used; its five placeholders
		// match the one input and four output parameters registered in
		// procedureCheckIfAccountIsIndividual.
		if(StringUtils.isEmpty(procedureCall))
			procedureCall = "{Call LDAP00FREAD(?,?,?,?,?)}";
		log.debug("PROC String: "+procedureCall);
		
		// Keeps only the text after the first slash, so "DOM/user1" becomes "user1"; a login with
		// no slash throws ArrayIndexOutOfBoundsException here.
		userLogin = userLogin.split("/")[1];
		
		log.debug("Login: "+userLogin);
		
		ArrayList<Object[]> outParameters = new ArrayList<>();
		outParameters.add(new Object[]{"IP", "integer"});
		outParameters.add(new Object[]{"MAIL", "string"});
		outParameters.add(new Object[]{"SBU", "string"});
		outParameters.add(new Object[]{"CPK", "string"});
		
		HashMap<String, Object> results = procedureCheckIfAccountIsIndividual(procedureCall, outParameters, userLogin);
		if(results == null || results.size() == 0)
			return null;
		// Per the codes above, -1 maps to null and any positive value to true, while 0 or another
		// negative maps to false; a SQL NULL is read by getInt as 0 and so gives false.
		Integer wynik = (Integer)results.get("IP");
		if(wynik == -1)
			return null;
		else if (wynik >0)
			return true;
		else 
			return false;
		
	}
	
	public static String getNumberOfDaysBetweenDates(String userIp, String startDate, String endDate)
	{
		String procedureCall = "{call iledni@onn_inn(@userIp@, '@startDate@', '@endDate@')}";
		// Every dash becomes a slash before the values are quoted into the call; null dates throw
		// here.
		startDate = startDate.replace("-", "/");
		endDate = endDate.replace("-", "/");
		procedureCall = procedureCall.replace("@userIp@", toIntegerLiteral(userIp)).replace("@startDate@", escapeSqlLiteral(startDate)).replace("@endDate@", escapeSqlLiteral(endDate));
		
		ArrayList<Object[]> outParameters = new ArrayList<>();
		outParameters.add(new Object[]{"WYNIK", "string"});
		
		HashMap<String, Object> results = executeProcedure(procedureCall, outParameters);
		if(results == null)
			return null;
		String wynik = (String)results.get("WYNIK");
		// The procedure's "Brak pracownika" reply is treated like a missing value and returned as
		// null.
		if(wynik == null || wynik.compareTo("Brak pracownika") == 0)
			return null;
		else 
			return wynik;
		
	}
	
	/**
	 * Reads every listed column from each row into one map, so the last row's values win. getInt
	 * and getDouble give 0 for SQL NULL, while getString and getDate give null. The result stays
	 * null only if the call fails before the map is created.
	 */
	private static synchronized HashMap<String, Object> executeProcedure(String procedureCall, ArrayList<Object[]> outParameters)
	{
		HashMap<String, Object> results = null;
		connectToHrSystem();
		log.debug("Procedure to call: "+procedureCall);
		
		
		Statement stmt = null;
		
		try
		{
			stmt = con.createStatement();
			
			
			
			// The JDBC call escape is sent through a plain Statement; the driver translates it
			// into the database's own procedure syntax.
			ResultSet rs = stmt.executeQuery(procedureCall);
			if(rs!=null)
			{
				results = new HashMap<String, Object>();
				
				while(rs.next())
				{
					for(Object[] obj: outParameters)
					{
						String key = obj[0].toString();
						String type = obj[1].toString();
						if(type.compareTo("string") == 0)
						{
							String value = rs.getString(key);
							results.put(key, value);
							log.debug("NAME: "+key+"; VALUE: "+value);
						}
						else if(type.compareTo("integer") == 0)
						{
							Integer value = rs.getInt(key);
							results.put(key, value);
							log.debug("NAME: "+key+"; VALUE: "+value);
						}
						else if(type.compareTo("double") == 0)
						{
							Double value = rs.getDouble(key);
							results.put(key, value);
							log.debug("NAME: "+key+"; VALUE: "+value);
						}
						else if(type.compareTo("date") == 0)
						{
							Date value = rs.getDate(key);
							results.put(key, value);
							log.debug("NAME: "+key+"; VALUE: "+value);
						}
					}
				}
			}
				
			
			
		}
		catch(Exception ex)
		{
			// An exception after the map exists returns a partly filled map rather than null.
			log.error(ex.getMessage(), ex);
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					// Closing the statement also closes its ResultSet, while the shared connection
					// stays open for the next call.
					stmt.close();
				}
				catch(Exception ex)
				{
					log.error(ex.getMessage(), ex);
				}
			}
		}
		
		
		return results;
	}
	
	/**
	 * Same flow as executeProcedure, except each row gets its own map, so rows do not overwrite
	 * one another.
	 */
	private static synchronized ArrayList<HashMap<String, Object>> executeProcedureForList(String procedureCall, ArrayList<Object[]> outParameters)
	{
		ArrayList<HashMap<String, Object>>  results = null;
		connectToHrSystem();
		log.debug("Procedure to call: "+procedureCall);
		
		Statement stmt = null;
		try
		{
			stmt = con.createStatement();
			
			ResultSet rs = stmt.executeQuery(procedureCall);
			if(rs!=null)
			{
				results = new ArrayList<HashMap<String, Object>>();
				
				while(rs.next())
				{
					HashMap<String, Object> oneResult = new HashMap<String, Object>();
					
					for(Object[] obj: outParameters)
					{
						String key = obj[0].toString();
						String type = obj[1].toString();
						if(type.compareTo("string") == 0)
						{
							String value = rs.getString(key);
							oneResult.put(key, value);
							log.debug("NAME: "+key+"; VALUE: "+value);
						}
						else if(type.compareTo("integer") == 0)
						{
							Integer value = rs.getInt(key);
							oneResult.put(key, value);
							log.debug("NAME: "+key+"; VALUE: "+value);
						}
						else if(type.compareTo("double") == 0)
						{
							Double value = rs.getDouble(key);
							oneResult.put(key, value);
							log.debug("NAME: "+key+"; VALUE: "+value);
						}
						else if(type.compareTo("date") == 0)
						{
							Date value = rs.getDate(key);
							oneResult.put(key, value);
							log.debug("NAME: "+key+"; VALUE: "+value);
						}
					}
					results.add(oneResult);
				}
			}
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception ex)
				{
					log.error(ex.getMessage(), ex);
				}
			}
		}
		
		
		return results;
	}
	
	/**
	 * Uses its own connection per call and releases it in finally, so it neither needs nor takes
	 * the class lock. Output values are read by position from index 2 upward, so outParameters
	 * must follow the order of the four registerOutParameter calls and hold at most four entries.
	 */
	public static HashMap<String, Object> procedureCheckIfAccountIsIndividual(String procedureCall, ArrayList<Object[]> outParameters, String userLogin)
	{
		HashMap<String, Object>  results = null;
		Connection db2Connection= null;
		CallableStatement cstmt = null;
		try
		{
			db2Connection=InternalDataBase.connect();
				
			cstmt = db2Connection.prepareCall(procedureCall);
			
			// Parameter 1 is the only input and is bound with setString, not spliced into the call
			// text.
			cstmt.setString(1,userLogin.replace("/", "\\"));
			
			cstmt.registerOutParameter(2, Types.INTEGER);
			cstmt.registerOutParameter(3, Types.VARCHAR);
			cstmt.registerOutParameter(4, Types.VARCHAR);
			cstmt.registerOutParameter(5, Types.VARCHAR);
			
			cstmt.execute();
			
			// The map is created only after execute succeeds, so a failed call returns null while
			// a failure during reading returns a partial map.
			results = new HashMap<String, Object>();
			int i=2;
			for(Object[] obj: outParameters)
			{
				String key = obj[0].toString();
				String type = obj[1].toString();
				if(type.compareTo("string") == 0)
				{
					String value = cstmt.getString(i);
					results.put(key, value);
					log.debug("NAME: "+key+"; VALUE: "+value);
				}
				else if(type.compareTo("integer") == 0)
				{
					Integer value = cstmt.getInt(i);
					results.put(key, value);
					log.debug("NAME: "+key+"; VALUE: "+value);
				}
				else if(type.compareTo("double") == 0)
				{
					Double value = cstmt.getDouble(i);
					results.put(key, value);
					log.debug("NAME: "+key+"; VALUE: "+value);
				}
				else if(type.compareTo("date") == 0)
				{
					Date value = cstmt.getDate(i);
					results.put(key, value);
					log.debug("NAME: "+key+"; VALUE: "+value);
				}
				
				
				// The index advances even for an unknown tag, keeping later keys aligned with
				// their parameter positions.
				i++;
			}
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}
		finally
		{
			if(cstmt != null)
			{
				try
				{
					cstmt.close();
				}
				catch(Exception ex)
				{
				log.error(ex.getMessage(), ex);
				}
			}
			if(db2Connection != null)
			{
				try
				{
					// The connection is handed back through InternalDataBase even when the call
					// failed.
					InternalDataBase.distconnect(db2Connection);
				}
				catch(Exception ex)
				{
					log.error(ex.getMessage(), ex);
				}
			}
		}
		
		return results; 
	}
}
