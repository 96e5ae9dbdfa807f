/*
 * Supplies a data chooser that finds people by name, position and organisational unit.
 * getDataChooserResult turns the criteria into LIKE patterns with "*" as the wildcard and runs one
 * query over users, their positions and their units. Consecutive rows with the same name are
 * folded into one map whose position and unit fields list the distinct values joined by ", ". The
 * list is then cut to the requested page. getDataChooserResultSize counts by running the same
 * search with no page limit.
 */
package com.talrarex.util.extension.P0031.archRejPudel;

import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class P0031DataChooserOsobaPrzygotowujaca implements DataChooser
{
	/** logger */
	public static Logger log = Logger.getLogger(P0031DataChooserOsobaPrzygotowujaca.class);
	
	public P0031DataChooserOsobaPrzygotowujaca()
	{
		super();
	}

    /**
     * Ordering arguments and custom keys are not used; rows keep the query's fixed order by name,
     * position and unit.
     */
    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
        String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
    	List<Map<String, String>> results = new ArrayList<Map<String, String>>();

    	String osobaPrzygotowujaca = mCriteria.get("osoba_przygotowujaca_dokumenty");
    	
    	// A missing or empty person filter matches everyone. Otherwise "*" becomes "%", so "A*"
    	// finds names starting with A, case-insensitively.
    	if(osobaPrzygotowujaca == null || osobaPrzygotowujaca.equals(""))
    	{
    		osobaPrzygotowujaca = "%";
    	}
    	else
    	{
    		osobaPrzygotowujaca = osobaPrzygotowujaca.replace("*", "%");
    	}
    	
    	
    	String imieNazwisko = mCriteria.get("imieNazwisko");

		// A non-empty imieNazwisko replaces the person filter entirely.
		if(imieNazwisko != null)
		{
			if (imieNazwisko.compareTo("") != 0)
			{			
				imieNazwisko = imieNazwisko.replace("*", "%");
				osobaPrzygotowujaca = imieNazwisko;
			}
		}
    	
    	String jednostkaOrganizacyjna = mCriteria.get("jednostkaOrganizacyjna");
    	
    	// Here only null becomes "%". An empty string is kept as is, and LIKE '' then matches only
    	// empty values.
    	if(jednostkaOrganizacyjna == null)
    	{
    		jednostkaOrganizacyjna = "%";
    	}
    	else
    	{
    		jednostkaOrganizacyjna = jednostkaOrganizacyjna.replace("*", "%");
    	}
    	
    	String stanowisko = mCriteria.get("stanowisko");
    	
    	if(stanowisko == null)
    	{
    		stanowisko = "%";
    	}
    	else
    	{
    		stanowisko = stanowisko.replace("*", "%");
    	}
    	
	    	
	    Connection conn = null; 
		try
		{
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup(
					"java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			
			// Names are built as first name, a space and last name. Rows whose position or unit is
			// NULL fail the LIKE tests, so they are not returned.
			String sQuery = "SELECT DISTINCT imienazwisko, stanowisko, jednostkaorganizacyjna"+
							" FROM (SELECT (firstname || ' ' || lastname) as imienazwisko, positionname as stanowisko, organizationalunitname as jednostkaorganizacyjna"+
							" FROM usertable"+ 
							" LEFT JOIN pm_userposition ON usertable.userid = pm_userposition.userid"+
							" LEFT JOIN pm_positions ON pm_userposition.positionid  = CAST( pm_positions.id AS varchar)"+
							" LEFT JOIN pm_organizationalunits ON pm_positions.organizationalunitid =pm_organizationalunits.id "+ 
							" ) AS tab1"+
							" WHERE UPPER(imienazwisko) LIKE UPPER(?)"+
							" AND UPPER(stanowisko) LIKE UPPER(?)"+
							" AND UPPER(jednostkaorganizacyjna) LIKE UPPER(?)"+
							" ORDER BY imienazwisko, stanowisko, jednostkaorganizacyjna";
			
			PreparedStatement stat = conn.prepareStatement(sQuery);
			// Bound in the order of the WHERE conditions: person, position, unit.
			stat.setString(1, osobaPrzygotowujaca);
			stat.setString(2, stanowisko);
			stat.setString(3, jednostkaOrganizacyjna);
			
			
			log.debug(sQuery);
			ResultSet rsWynik = stat.executeQuery();
			log.debug("Query executed");
			
			// Grouping relies on ORDER BY imienazwisko putting one person's rows next to each
			// other. Positions and units are joined with ", ". A name already in the list is not
			// added again.
			String poprzednieimie = "";
			String stanowiska = "";
			String jednostki = "";
			
			// najpier łączenie jednego użytkownika ze wszystkimi jego stanowiskami
			// usuwane są duplikowane dane
			while(rsWynik.next())
			{
				String noweimie = rsWynik.getString("imienazwisko");
				// jezeli osoba jest ta sama, nalezy dodac jedynie nowe stanowisko i jednostke organizacyjna
				if(noweimie.compareTo(poprzednieimie) ==0)
				{
					String jedn = rsWynik.getString("jednostkaorganizacyjna");
					String stan = rsWynik.getString("stanowisko");
					
					// Both sides are padded with ", " so only whole entries match. With stanowiska
					// "A, AB", checking "B" looks for ", B, " in ", A, AB, ", finds nothing, and
					// appends B.
					if(!(", " + stanowiska + ", ").contains(", " + stan + ", "))
					{
						stanowiska = stanowiska.concat(", ").concat(stan);
					}
					
					if(!(", " + jednostki + ", ").contains(", " + jedn + ", "))
					{
						jednostki = jednostki.concat(", ").concat(jedn);
					}
					
				}
				else
				{
					// zapisywanie zebranych do tej pory danych
					if(poprzednieimie.compareTo("") != 0)
					{
						// budowanie wyniku i dodawanie do rezultatu
						Map<String, String> oneResult = new HashMap<String, String>();
						
						oneResult.put("jednostkaOrganizacyjna", jednostki);
						oneResult.put("stanowisko", stanowiska);
						oneResult.put("imieNazwisko", poprzednieimie);
						results.add(oneResult);
					}
					
					// ustawianie bieżących danych jako nowych
					stanowiska = rsWynik.getString("stanowisko");
					jednostki = rsWynik.getString("jednostkaorganizacyjna");
				}
				
				poprzednieimie = noweimie;
			}
			
			// dodawanie ostatniej wartości do wyniku
			// budowanie wyniku i dodawanie do rezultatu
			Map<String, String> oneResult = new HashMap<String, String>();
			
			oneResult.put("jednostkaOrganizacyjna", jednostki);
			oneResult.put("stanowisko", stanowiska);
			oneResult.put("imieNazwisko", poprzednieimie);
			// The last person is flushed after the loop. An empty name means no rows came back,
			// and the contains check keeps an identical map from being added twice.
			if(poprzednieimie.compareTo("") != 0 && !results.contains(oneResult))
			{
				results.add(oneResult);
			}
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			
			// On failure the partial list is dropped and a single row carries the error text in
			// the unit field, so the chooser displays it.
			results = new ArrayList<Map<String, String>>();
			
			Map<String, String> oneResult = new HashMap<String, String>();
			
			oneResult.put("jednostkaOrganizacyjna", "Błąd podczas wyszukiwania");
			oneResult.put("stanowisko", "");
			oneResult.put("imieNazwisko", "");
			results.add(oneResult);
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				} 
				catch (Exception e) 
				{
					log.error(e.getMessage(), e);
				}
			}
		}

        // The end index is start plus limit, capped at the list size, and start is capped at the
        // end. With 5 results, start 3 and limit 10 give rows 3 and 4; start 7 gives an empty
        // list.
        int nEndItem;
        nEndItem = nStartItem + nLimit;

        if (nEndItem >= results.size())
        {
            nEndItem = results.size();
        }

        // subList returns a view backed by results.
        return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
    }

    /**
     * It is used to return the number of rows returned by getResult method.
     * (NOTE: this method returns the number of results which may be greater
     *  than number of results returned by getDataChooserResult() method)
     */
    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
    	// Start 0 plus Integer.MAX_VALUE stays within int range, so the cap returns the full list
    	// and its size is the total number of matches.
    	return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
}
