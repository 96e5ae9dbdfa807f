/*
 * Fills workflow output parameters for one activity from a spreadsheet and sums a list of amounts.
 * execute first connects to the workflow engine as the configured scheduler user to read the
 * activity's extended attributes, where an APPLICATION_DATA entry may override the spreadsheet
 * path; that connection is closed before the spreadsheet is opened. It then queries the Adresy
 * sheet over the JDBC-ODBC bridge by the hyphen-free key from param3 and writes the name, a
 * combined address and the matched key back. Last, the semicolon-separated amounts in param4 are
 * summed into result3, a step reached only if the spreadsheet part did not fail.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;


public class PodravkaPH_ASM{
	public static Logger log = Logger.getLogger(PodravkaPH_ASM.class);
	
	private static final String DRIVER_NAME="sun.jdbc.odbc.JdbcOdbcDriver";
	
	
	/**
	 * param1 and param2 name the process and activity whose attributes are read; param3 carries
	 * the lookup key in and the matched NIP value out; result1 and result2 receive name and
	 * address; param4 holds the amounts summed into result3; trans is not read.
	 */
	public static void execute (AppParameter trans,
			AppParameter param1,
			AppParameter param2,
			AppParameter param3,
			AppParameter result1,
			AppParameter result2,
			AppParameter param4,
			AppParameter result3)
	
	{
		log.debug("Invoke PodravkaPH_ASM.execute( )");		
		// Default path, kept when the activity has no APPLICATION_DATA attribute or when that
		// attribute has no XLSFile line.
		String sXLSFilePath="c:\\PlusWorkflow\\conf\\Dane\\Dane.xls";
		String processId = (String) param1.the_value;
		String activityId = (String) param2.the_value;
		String sNip = (String)param3.the_value;
		
		String username = Shark.getInstance().getProperties().getProperty(
			"SchedulerToolAgent.sharkUsername");
		// The property value may be stored wrapped in double quotes, so every double-quote
		// character is removed before the name is used to connect.
		username = username.replaceAll("[\"]", "");
		log.debug("Username: "+username);
		String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
		
		ExecutionAdministration ea = null;
		try{
			Shark.getInstance().getAdminInterface().getCacheAdministration().clearResourceCache();
			Shark.getInstance().getAdminInterface().getCacheAdministration().clearProcessCache();
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(username, password, "KlientTestowy", null);
			log.debug("Connected");
			// Each row is the name/value pair of one extended attribute of the activity; only
			// APPLICATION_DATA rows are parsed, and if several carry an XLSFile entry the last one
			// wins.
			String [][] ValName = Shark.getInstance().getAdminInterface().getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(processId, activityId);
			for(int j= 0; j<ValName.length; j++ )
			{
				if(ValName[j][0].compareToIgnoreCase("APPLICATION_DATA") == 0)
				{
					String sAppData = ValName[j][1];
					// APPLICATION_DATA holds one key=value pair per line, so XLSFile=D:\data\a.xls
					// yields key XLSFile and value D:\data\a.xls; lines with nothing after '=' are
					// skipped, and text after a second '=' is dropped.
					String [] sVariables = sAppData.split("\n");
					HashMap<String, String> hmVariable = new HashMap<String, String>();
					for(int i=0; i<sVariables.length; i++ )
					{
						String[] sVariable = sVariables[i].split("=");
						if(sVariable.length > 1)
						{
							hmVariable.put(sVariable[0], sVariable[1]);
						}
					}
					if(hmVariable.get("XLSFile") != null)
						sXLSFilePath = hmVariable.get("XLSFile");	
					log.debug("sXLSFilePath: "+sXLSFilePath);
				}
			}
		}
		catch(Exception e)
		{
			// A failure while reading the attributes is only logged; the default path stays in
			// effect and the spreadsheet query still runs.
			log.error(e.getMessage());
		}
		finally
		{
			if(ea != null)
			{
				try
				{
					ea.disconnect();
				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
		}
		
		try 
		{  
		      // Loading the bridge driver class registers it with DriverManager; if it is missing,
		      // the error is only logged and getConnection below fails into its catch block.
		      Class.forName(DRIVER_NAME);  
		} catch (ClassNotFoundException e1) { 
			log.error(e1.getMessage(), e1);
		}      
		
		Connection con = null;
		String sNazwa = "";
		String sKod = "";
		String sMiasto = "";
		String sUlica = "";
		String sOrgNip = "";
		String sQuery="";
		
		// DBQ points the driver at the spreadsheet chosen above, whose Adresy sheet is then
		// queried as the table [Adresy$].
		String DATABASE_URL = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ="+ sXLSFilePath + ";DriverID=22;READONLY=false";
		try
		{
			con = DriverManager.getConnection(DATABASE_URL);            
	        // Hyphens are removed so a key given as 123-456-78-90 is compared as 1234567890
	        // against NUM_NIP.
	        sNip = sNip.replace("-", "");
			sQuery="select \"NAZWA KLIENTA\", \"KOD POCZT\", MIASTO, ULICA, NIP from [Adresy$] where NUM_NIP = ?";			
			log.debug("sQuery: "+sQuery);
			PreparedStatement stmt = con.prepareStatement(sQuery);
			stmt.setString(1, sNip);
			ResultSet rs = stmt.executeQuery();
			log.debug("Query ok.");
        	// Each matching row overwrites the previous values, so the last row wins; with no
        	// match every output stays an empty string, and param3 is overwritten with that empty
        	// string.
        	while (rs.next()) 
			{
				sNazwa = rs.getString("NAZWA KLIENTA");
				sKod = rs.getString("KOD POCZT");
				sMiasto= rs.getString("MIASTO");
				sUlica=rs.getString("ULICA");
				sOrgNip=rs.getString("NIP");
				log.debug("Nazwa: "+sNazwa+ " Kod: "+ sKod +" Miasto: "+ sMiasto+ " Ulica: "+sUlica+ " Nip: "+sOrgNip);
			} 
        	rs.close();
			stmt.close();
			param3.the_value = sOrgNip;
			result1.the_value = sNazwa;
			String sAdres="";
			// The address is street, newline, postal code, space, city, each trimmed and skipped
			// when null; ' Main 1 ', '00-001', 'Town' gives 'Main 1\n00-001 Town'. A separator is
			// added only when text already precedes it.
			if(sUlica != null) sAdres = sUlica.trim();
			if(sAdres.length() > 0 && sKod != null && sKod.length() > 0) sAdres = sAdres + "\n";
			if(sKod != null) sAdres = sAdres+sKod.trim(); 
			if(sAdres.length() > 0 && sMiasto != null && sMiasto.length() >0) sAdres=sAdres+" ";
			if(sMiasto != null) sAdres = sAdres+sMiasto.trim();
			result2.the_value = sAdres;
			log.debug("Adres: "+sAdres);
		}
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			// On any query failure the finally block closes the connection and the method returns
			// here, leaving result3 unset.
			return;
		}
		finally 
		{
			if (con != null) 
				try {
					con.close();
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
				}

		}
		String sSuma = (String)param4.the_value;
		// Commas become decimal points and ';' separates amounts, so '12,50;7' sums to 19.5; an
		// empty or non-numeric piece throws NumberFormatException, which is not caught here.
		sSuma=sSuma.replace(",", ".");
		log.debug("Suma: "+ sSuma);
		String [] asSuma = sSuma.split(";");
		Double fSuma=0.0;
		for(int i=0; i < asSuma.length; i++)
		{
			fSuma = fSuma+new Double(asSuma[i]);
		}
		result3.the_value = fSuma;
		log.debug("Suma: "+ fSuma);
			
	}
	
}
