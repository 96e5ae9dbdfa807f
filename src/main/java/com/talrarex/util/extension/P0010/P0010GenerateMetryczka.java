/*
 * Builds a document from a stored template and fills its "movex" variables with ledger fields read
 * for one voucher number. execute first resolves the document class and the template, then gets
 * connection data and picks a query from the Shark properties. It fills the query's placeholders,
 * runs it, and joins each column's values across all rows with semicolons. The resulting map goes
 * to Tools.AddDocumentFromXMLTemplate. getExistingLibrary checks the library name against the
 * database schemas before it goes into the query, and getNotEmptyString turns empty cells into a
 * single space.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0010GenerateMetryczka {

	public static Logger log = Logger.getLogger(P0010GenerateMetryczka.class);

	
	/**
	 * Each AppParameter carries its value in the_value and is cast to the expected type. A missing
	 * class or template only logs a warning and returns without a document or an exception. Any
	 * other failure is logged and rethrown, wrapped with the procedure name.
	 */
	public static void execute(AppParameter i_trans, AppParameter i_processId, AppParameter i_activityId,
			AppParameter i_company,
			AppParameter i_division,
			AppParameter i_library,
			AppParameter i_numer_dowodu,
			AppParameter i_TemplateName,
			AppParameter i_DocClassName) throws Exception {	
		
		log.debug("***************************P0010GenerateMetryczka: START********************************");
		try {
			// Decides whether a query failure is rethrown and whether the fixed sample values
			// further down overwrite the fetched ones.
			boolean bTest = false;
			
				SharkTransaction t = (SharkTransaction) i_trans.the_value;
				String processId = (String)i_processId.the_value;
				String activityId = (String)i_activityId.the_value;
				String sDocClassName = (String)i_DocClassName.the_value;
				String sTemplateName = (String)i_TemplateName.the_value;

				DocumentClass docClass = ServiceFactory.getDocumentClassService().getDocumentClass(sDocClassName);
				DocumentTemplateTable docTemplate = ServiceFactory.getDocumentTemplateService().getByName(sTemplateName);				
				
				// Both lookups run before either result is checked, and the class is reported
				// first when both are missing.
				if (docClass == null)  {
					log.warn("UWAGA: Klasa dokumentów nie istnieje:"+ sDocClassName);
					return;
				}
				if (docTemplate == null) {
					log.warn("UWAGA: Szablon dokumentów nie istnieje:"+ sTemplateName);
					return;
				}				
				Map<String, Map<String, Object>>  additionalMap = new HashMap<String, Map<String, Object>>();			
				Map<String, Object> movexVariableMap = new HashMap<String, Object>();
				
				String Cono = (String) i_company.the_value;
				String Divi = (String) i_division.the_value;
				String bibl = (String) i_library.the_value;
				DBInterface dbi = new DBInterface();
				// Besides the connection, these parameters supply the "dnsname" entry that selects
				// a connection-specific query.
				HashMap<String, String> hmConnectionParams = dbi.getMovexConnectionData(Cono, Divi, bibl);

				String sNrMovex = (String) i_numer_dowodu.the_value;
				
				log.debug("Read query:");
					
				// Lookup order is the key suffixed with the dnsname, then the plain key, then the
				// built-in query below. An empty property counts as unset.
				String sQuery = org.enhydra.shark.Shark.getInstance().getProperties().getProperty("P0010.Metryczka." + hmConnectionParams.get("dnsname"));
				if (StringUtils.isEmpty(sQuery)) {
					sQuery = org.enhydra.shark.Shark.getInstance().getProperties().getProperty("P0010.Metryczka");
				}
									
				if (StringUtils.isEmpty(sQuery)) {
					// The default uses the placeholders $(library), $(numer_dowodu), $(company)
					// and $(division), which are replaced by name further down.
					sQuery = "select EGAIT1, EGAIT2, EGAIT3, EGAIT4, EGAIT5, EGAIT6, EGAIT7, EGVTXT,"
						+"EGVTCD, EGACAM, EGDBCR"									
						+" FROM $(library).FGLEDG"									
						+" where EGVONO='$(numer_dowodu)'"
						+" and EGCONO='$(company)'"
						+" AND EGDIVI='$(division)'"
						+" AND egyea4>2005"; // tylko lata po 2005
				}
								
				// Usuń cudzysłowy
				sQuery = sQuery.replaceAll("[\"]","");					
				log.debug("query:" + sQuery);	
				
				// Zamień parametry przekazane przez wywołanie
				log.debug("Zamieniam zapytanie: " + sQuery);
				
				// Single quotes are doubled so a value cannot end the SQL literal, e.g. company
				// O'K becomes O''K. quoteReplacement keeps any $ or \ in the value literal.
				// $(library) is left for later because it is checked against the live database
				// first.
				sQuery = sQuery.replaceAll("(\\$\\(company\\))",Matcher.quoteReplacement(Cono.replace("'", "''")));
				sQuery = sQuery.replaceAll("(\\$\\(division\\))",Matcher.quoteReplacement(Divi.replace("'", "''")));
				sQuery = sQuery.replaceAll("(\\$\\(numer_dowodu\\))",Matcher.quoteReplacement(sNrMovex.replace("'", "''")));

				log.debug("Querry: " + sQuery);
				
				Connection con = null;			

				try
				{
					// If the connection is already closed, nothing is queried. The movex map then
					// stays empty, but the document is still generated.
					con = DBInterface.getDatabaseConnection(hmConnectionParams); 
					if (!con.isClosed())
					{
						if (sQuery.contains("$(library)")) {
							// Throws SQLException when no schema matches. That exception is
							// handled by the catch below like any query error.
							sQuery = sQuery.replaceAll("(\\$\\(library\\))",Matcher.quoteReplacement(getExistingLibrary(con, bibl)));
						}
						Statement st = null;						
						st = con.createStatement();
						ResultSet rs = null;
						
						log.debug("Querry: " + sQuery);
						
						rs = st.executeQuery(sQuery);
						
						log.debug("Querry completed");	
						String EGAIT1 = "", EGAIT2 = "", EGAIT3 = "", EGAIT4 = "", EGAIT5 = "", EGAIT6 = "", EGAIT7 = "", 
							EGVTXT = "", EGVTCD = "", EGACAM = "", EGDBCR  = "";				

						// Each column gets one entry per row, and a separator is added once the
						// string is non-empty. Because getNotEmptyString never returns "", every
						// row after the first adds a separator, so entry positions match across
						// columns. For example, two rows with EGAIT2 null and then 062 give "
						// ;062". With no rows every value stays "".
						while (rs.next())
						{
							 if (StringUtils.isNotEmpty(EGAIT1) ) EGAIT1+=";";
							 EGAIT1 += getNotEmptyString(rs.getString("EGAIT1"));
							 if (StringUtils.isNotEmpty(EGAIT2) ) EGAIT2+=";";
							 EGAIT2 += getNotEmptyString(rs.getString("EGAIT2"));
							 if (StringUtils.isNotEmpty(EGAIT3) ) EGAIT3+=";";
							 EGAIT3 += getNotEmptyString(rs.getString("EGAIT3"));
							 if (StringUtils.isNotEmpty(EGAIT4) ) EGAIT4+=";";
							 EGAIT4 += getNotEmptyString(rs.getString("EGAIT4"));
							 if (StringUtils.isNotEmpty(EGAIT5) ) EGAIT5+=";";
							 EGAIT5 += getNotEmptyString(rs.getString("EGAIT5"));
							 if (StringUtils.isNotEmpty(EGAIT6) ) EGAIT6+=";";
							 EGAIT6 += getNotEmptyString(rs.getString("EGAIT6"));
							 if (StringUtils.isNotEmpty(EGAIT7) ) EGAIT7+=";";
							 EGAIT7 += getNotEmptyString(rs.getString("EGAIT7"));
							 if (StringUtils.isNotEmpty(EGVTXT) ) EGVTXT+=";";
							 EGVTXT += getNotEmptyString(rs.getString("EGVTXT"));
							 if (StringUtils.isNotEmpty(EGVTCD) ) EGVTCD+=";";
							 EGVTCD += getNotEmptyString(rs.getString("EGVTCD"));
							 if (StringUtils.isNotEmpty(EGACAM) ) EGACAM+=";";
							 EGACAM += getNotEmptyString(rs.getString("EGACAM"));
							 if (StringUtils.isNotEmpty(EGDBCR) ) EGDBCR+=";";
							 EGDBCR += getNotEmptyString(rs.getString("EGDBCR"));
						}
						log.debug("EGAIT1:" + EGAIT1);
						log.debug("EGAIT2:" + EGAIT2);
						log.debug("EGAIT3:" + EGAIT3);
						log.debug("EGAIT4:" + EGAIT4);
						log.debug("EGAIT5:" + EGAIT5);
						log.debug("EGAIT6:" + EGAIT6);
						log.debug("EGAIT7:" + EGAIT7);
						log.debug("EGVTXT:" + EGVTXT);
						log.debug("EGVTCD:" + EGVTCD);
						log.debug("EGACAM:" + EGACAM);
						log.debug("EGDBCR:" + EGDBCR);
						
						// The map keys are the column names, so the template sees one
						// semicolon-joined string per column.
						movexVariableMap.put("EGAIT1",EGAIT1);// przepisz do nowej mapy
						movexVariableMap.put("EGAIT2",EGAIT2);
						movexVariableMap.put("EGAIT3",EGAIT3);// przepisz do nowej mapy
						movexVariableMap.put("EGAIT4",EGAIT4);
						movexVariableMap.put("EGAIT5",EGAIT5);// przepisz do nowej mapy
						movexVariableMap.put("EGAIT6",EGAIT6);
						movexVariableMap.put("EGAIT7",EGAIT7);// przepisz do nowej mapy
						movexVariableMap.put("EGVTXT",EGVTXT);
						movexVariableMap.put("EGVTCD",EGVTCD);
						movexVariableMap.put("EGACAM",EGACAM);
						movexVariableMap.put("EGDBCR",EGDBCR);
						
						log.debug("End Querry");
						
						if (rs != null)
							rs.close();
						if (st != null)
							st.close();
					}
				} 
				catch (Exception e)
				{
					log.error("Exception: " + e.getMessage(), e);
					

					// With bTest false the error is rethrown wrapped, and the outer catch wraps it
					// once more.
					if (!bTest)
						throw new Exception("Exception in P0010GenerateMetryczka procedure: " + e.getMessage(), e);
				} 
				finally
				{
					try
					{
						// Runs on success and on failure. An error while disconnecting is only
						// logged, so it cannot replace an exception already being thrown.
						if (con != null)
							DBInterface.disconnect(con);
					} catch (SQLException e)
					{
						log.error("P0010GenerateMetryczka - Problems while executing procedure:" + e.getMessage(), e);
					}
				}
				log.debug("Get data form Movex ended");
				// Overwrites whatever the query produced with fixed five-entry values in the same
				// semicolon-joined shape.
				if (bTest)
				{
					movexVariableMap.put("EGAIT1","244032  ;264010  ;249100  ;249100  ;249300  ");
					movexVariableMap.put("EGAIT2","        ;        ;        ;        ;062     ");
					movexVariableMap.put("EGAIT3","        ;        ;        ;        ;IREPM   ");
					movexVariableMap.put("EGAIT4","        ;        ;        ;        ;        ");
					movexVariableMap.put("EGAIT5","        ;        ;        ;        ;        ");
					movexVariableMap.put("EGAIT6","        ;        ;        ;        ;1014023 ");
					movexVariableMap.put("EGAIT7","AP10200 ;AP10211 ;AP10215 ;AP10215 ;PP10225 ");
					movexVariableMap.put("EGVTXT","100378     FV74/2014     2014 ECKO      ;100378     FV74/2014     2014 ECKO      ;100378     FV74/2014     2014 ECKO      ;100378     FV74/2014     2014 ECKO      ;100378     FV74/2014     2014 ECKO");
					movexVariableMap.put("EGVTCD","10;10;10;10;10");
					movexVariableMap.put("EGACAM","-31980.00;5980.00;26000.00;-26000.00;26000.00");
					movexVariableMap.put("EGDBCR","C;D;D;D;D");
				}
				additionalMap.put("movex", movexVariableMap);
				// The class and template ids are passed as strings, along with the movex map
				// nested under its own key.
				Tools.AddDocumentFromXMLTemplate(t, processId, activityId, docClass.getId().toString(), docTemplate.getId().toString(),"", additionalMap, "admin");
			
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new Exception("Exception in P0010GenerateMetryczka procedure: " + ex.getMessage(), ex);		
		}
		
	}
	
	/**
	 * Scans the schema list from the connection metadata and compares names case-insensitively. It
	 * returns the caller's spelling, not the schema's, and throws when nothing matches.
	 */
	private static String getExistingLibrary(Connection con, String library) throws SQLException {
		ResultSet rs = con.getMetaData().getSchemas();
		try {
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");
				if (schema != null && schema.equalsIgnoreCase(library)) {
					return library;
				}
			}
		} finally {
			// Closes the metadata result set both when a match returns early and when the scan
			// ends without one.
			rs.close();
		}
		throw new SQLException("Library does not exist: " + library);
	}
	
	/**
	 * A null or "" cell becomes " ", which keeps an empty cell from shifting the separators in the
	 * joined strings.
	 */
	private static String getNotEmptyString( String text) {
		if (StringUtils.isNotEmpty(text)) {
		return text;
		}
		else {
			return " ";
		}
		
	}

}
