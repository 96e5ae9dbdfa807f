/*
 * Web endpoints that look up, insert and update rows in pm_box_kontrahent, with queries chosen by
 * process definition id: box_umowy works by contractor number, box_kor by sender name.
 * checkContractor compares the form with a single matching view row through checkValues and
 * answers not_exist, exist or different_exist. addContractor and updateContractor fill SQL
 * templates with String.format after escapeSql doubles quotes, then run them through SQLTools. A
 * false result or any exception is logged and rethrown as a RuntimeException.
 */
package com.valdador.pwfl.tools;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.util.extension.P9001.tools.SQLTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/tools/addcontactor")
public class AddingContractor 
{
	/**
	 * The value goes into a like pattern with no added wildcard, so the match is exact unless the
	 * value itself holds % or _, which escapeSql leaves as they are.
	 */
	public static String checkContractorQuery = "select * from pm_box_kontrahent_view where numer_kontrahenta like '%s'";
	public static String checkContractorQueryMail = "select * from pm_box_nazwa_nadawcy_view where nazwa_nadawcy like '%s'";
	public static String addContractorAgreementQuery = "INSERT INTO pm_box_kontrahent(kontrahent, numer_kontrahenta, nip_kontrahenta, adres_kontrahenta, regonpesel_kontrahenta, krszdg_kontrahenta, process,dane_kontaktowe_kontrahenta) VALUES ('%s', '%s', '%s', '%s', '%s', '%s', '%s','%s')";
	/**
	 * Blanks the contact data and touches only rows whose process is null or not box_kor, matched
	 * by contractor number.
	 */
	public static String updateContractorAgreementQuery = "UPDATE pm_box_kontrahent SET kontrahent='%s', nip_kontrahenta='%s', adres_kontrahenta='%s', regonpesel_kontrahenta='%s', krszdg_kontrahenta='%s', dane_kontaktowe_kontrahenta=''  WHERE numer_kontrahenta = '%s' and (process is null or process not like 'box_kor')";
	/**
	 * Matches by contractor name and skips rows whose process is box_umowy.
	 */
	public static String updateContractorMailQuery = "UPDATE pm_box_kontrahent SET adres_kontrahenta='%s', dane_kontaktowe_kontrahenta='%s'  WHERE kontrahent = '%s' and (process is null or process not like 'box_umowy')";
	public static Logger log = Logger.getLogger(AddingContractor.class);
	
	@ResponseBody
	@RequestMapping(value = "checkContarctor", method = RequestMethod.GET)
	public Map<String,String> checkContractor(String sKontrahent, String sNumerKontrahenta, String sNipKontrahenta, String sAdresKontrahenta, String sKrsZdgKontrahenta, String sRegonPeselKontrahenta, String sProcDefId, String sDaneKontaktoweKontrahenta)
	{
	    Map<String,String> result = new HashMap<String,String>();
	    SQLFinder sqlFinder = FinderFactory.getSQLFinder();
	    SQLBuilder sqlBuilder = new SQLBuilder();
	    
		// Any id other than box_kor, including box_umowy and unknown ids, searches by number; a
		// null id throws NullPointerException here.
		if(!sProcDefId.equals("box_kor"))
		{
			String sQuery = String.format(checkContractorQuery, escapeSql(sNumerKontrahenta));
			log.debug("Wykonuję zapytanie szukające ostawcy o danym numerze " + sQuery);
			sqlBuilder.setQuery(sQuery);
		}
		else
		{
			String sQuery = String.format(checkContractorQueryMail, escapeSql(sKontrahent));
			log.debug("Wykonuję zapytanie szukające ostawcy o danym numerze " + sQuery);
			sqlBuilder.setQuery(sQuery);
		}
		
	    List<Map<String, Object>> queryResult = sqlFinder.find(sqlBuilder);
	    
	    // With two or more rows the answer is exist, and no values are compared.
	    if(queryResult.size() == 0)
	    {
	    	result.put("response", "not_exist");
	    	return result;
	    }
	    else if(queryResult.size() == 1)
	    {
	    	// Stays null for ids other than box_umowy and box_kor, so a single row then yields
	    	// exist.
	    	Map<String,String> differentValues = null;
	    	if(sProcDefId.equals("box_umowy"))
	    	{
		    	Map<String,String> valuesFromForm = new HashMap<String,String>();
		    	valuesFromForm.put("kontrahent", sKontrahent);
		    	valuesFromForm.put("nip_kontrahenta", sNipKontrahenta);
		    	valuesFromForm.put("adres_kontrahenta", sAdresKontrahenta);
		    	valuesFromForm.put("krszdg_kontrahenta", sKrsZdgKontrahenta);
		    	valuesFromForm.put("regonpesel_kontrahenta", sRegonPeselKontrahenta);
		
		    	differentValues = checkValues(valuesFromForm, queryResult.get(0));
	    	}
	    	else if(sProcDefId.equals("box_kor"))
	    	{
		    	Map<String,String> valuesFromForm = new HashMap<String,String>();
		    	// Keys must equal the column names of the sender view row, because checkValues
		    	// looks up each key in that row.
		    	valuesFromForm.put("nazwa_nadawcy", sKontrahent);
		    	valuesFromForm.put("adres_nadawcy", sAdresKontrahenta);
		    	valuesFromForm.put("dane_kontaktowe_nadawcy", sDaneKontaktoweKontrahenta);

		    	differentValues = checkValues(valuesFromForm, queryResult.get(0));
	    	}
	    	
	    	if(differentValues == null)
	    	{
	    		result.put("response", "exist");
	    	}
	    	else
	    	{
	    		result.put("response", "different_exist");
	    	}
	    }
	    else
	    {
	    	result.put("response", "exist");
	    }
		return result;
	}
	
	
	@ResponseBody
	@RequestMapping(value = "addContarctor", method = RequestMethod.POST)
	public void addContractor(String sKontrahent, String sNumerKontrahenta, String sNipKontrahenta, String sAdresKontrahenta, String sKrsZdgKontrahenta, String sRegonPeselKontrahenta, String sProcDefId, String sDaneKontaktoweKontrahenta)
	{
		String sQueryAddesContractor = null;
		// Values follow the insert's column order, where REGON/PESEL comes before KRS. box_kor
		// fills only name, address, process and contact data. Any other id leaves the query null.
		if(sProcDefId.equals("box_umowy"))
			sQueryAddesContractor = String.format(addContractorAgreementQuery, escapeSql(sKontrahent), escapeSql(sNumerKontrahenta), escapeSql(sNipKontrahenta), escapeSql(sAdresKontrahenta), escapeSql(sRegonPeselKontrahenta), escapeSql(sKrsZdgKontrahenta), escapeSql(sProcDefId), "");
		else if(sProcDefId.equals("box_kor"))
			sQueryAddesContractor = String.format(addContractorAgreementQuery, escapeSql(sKontrahent), "", "", escapeSql(sAdresKontrahenta), "", "", escapeSql(sProcDefId), escapeSql(sDaneKontaktoweKontrahenta));
			
		SQLTools sqlTools = new SQLTools();
		try
		{
			// A false return is thrown inside the try, so the catch below logs and wraps it like
			// any other failure.
			if(!sqlTools.updateQuery(sQueryAddesContractor))
			{
				throw new IllegalStateException("Zapytanie nie powiodło się");
			}
		}
		catch(Exception e)
		{
			log.error("Dodanie kontrahenta nie powiodło się", e);
			throw new RuntimeException(e);
		}
	}
	

	@ResponseBody
	@RequestMapping(value = "updateContarctor", method = RequestMethod.POST)
	public void updateContractor(String sKontrahent, String sNumerKontrahenta, String sNipKontrahenta, String sAdresKontrahenta, String sKrsZdgKontrahenta, String sRegonPeselKontrahenta, String sProcDefId, String sDaneKontaktoweKontrahenta)
	{
		String sQueryAddesContractor = null;
		// box_umowy updates by contractor number; box_kor updates address and contact by name.
		if(sProcDefId.equals("box_umowy"))
			sQueryAddesContractor = String.format(updateContractorAgreementQuery, escapeSql(sKontrahent), escapeSql(sNipKontrahenta), escapeSql(sAdresKontrahenta), escapeSql(sRegonPeselKontrahenta), escapeSql(sKrsZdgKontrahenta), escapeSql(sNumerKontrahenta));
		else if(sProcDefId.equals("box_kor"))
			sQueryAddesContractor = String.format(updateContractorMailQuery, escapeSql(sAdresKontrahenta), escapeSql(sDaneKontaktoweKontrahenta), escapeSql(sKontrahent));
			
		SQLTools sqlTools = new SQLTools();
		try
		{
			if(!sqlTools.updateQuery(sQueryAddesContractor))
			{
				throw new IllegalStateException("Zapytanie nie powiodło się");
			}
		}
		catch(Exception e)
		{
			log.error("Aktualizacja kontrahenta nie powiodła się", e);
			throw new RuntimeException(e);
		}
	}	

	
	/**
	 * Returns null when every form value equals the row value under the same key, otherwise a map
	 * of only the differing keys with their database values. Example: form {nip_kontrahenta=1,
	 * kontrahent=A} against row {nip_kontrahenta=2, kontrahent=A} gives {nip_kontrahenta=2}. A
	 * missing column counts as different and is stored as null. A null form value throws
	 * NullPointerException, and a non-String column value throws ClassCastException.
	 */
	public static Map<String,String> checkValues(Map<String,String> valuesFromForm, Map<String, Object> valuesFormDB)
	{
		Map<String,String> differentValues = null;
		for(String key : valuesFromForm.keySet())
		{
			if(!valuesFromForm.get(key).equals((String)valuesFormDB.get(key)))
			{
				if(differentValues == null)
					differentValues = new HashMap<String,String>();
				
				differentValues.put(key, (String)valuesFormDB.get(key));
			}
		}
		
		return differentValues;
	}
	
	// Doubles single quotes so a value cannot leave its SQL string literal
	private static String escapeSql(String value)
	{
		// For example, O'Brien becomes O''Brien. Null stays null, and String.format then writes
		// the text null into the query.
		return value == null ? null : value.replace("'", "''");
	}
	
}
