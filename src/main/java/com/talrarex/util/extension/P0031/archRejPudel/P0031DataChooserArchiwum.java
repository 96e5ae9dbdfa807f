/*
 * Supplies a data chooser with the list of archives: one map per row of pm_cust_zlomrex_archiwa,
 * with the keys id_archiwum, lokalizacja and lokal. The query has no filter, so each call returns
 * the whole table.
 */
package com.talrarex.util.extension.P0031.archRejPudel;

import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class P0031DataChooserArchiwum implements DataChooser
{
	/** logger */
	public static Logger log = Logger.getLogger(P0031DataChooserArchiwum.class);
		
	public P0031DataChooserArchiwum()
	{
		super();
	}

    /**
     * Paging, ordering, criteria and custom keys are ignored. Each call reads the whole table
     * through a connection from the PlusWorkflowResource data source.
     */
    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
        String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
    	List<Map<String, String>> results = new ArrayList<Map<String, String>>();
    	
        Connection conn1 = null; 
		Statement stat1 = null;
		ResultSet rsWynik1 = null;
		try
		{
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup(
					"java:comp/env/PlusWorkflowResource");
			conn1 = dataSource.getConnection();
			
			stat1 = conn1.createStatement();
			
			String sQuery = "SELECT idarchiwum, lokalizacja, lokal FROM pm_cust_zlomrex_archiwa";
			
			log.debug("Query: "+sQuery);
			rsWynik1 = stat1.executeQuery(sQuery);
			log.debug("Query executed");
			
			while(rsWynik1.next())
			{
				// budowanie wyniku i dodawanie do rezultatu
				Map<String, String> oneResult = new HashMap<String, String>();
			
				oneResult.put("id_archiwum", rsWynik1.getString("idarchiwum"));
				oneResult.put("lokalizacja", rsWynik1.getString("lokalizacja"));
				oneResult.put("lokal", rsWynik1.getString("lokal"));
				
				results.add(oneResult);
			}
			
		}
		catch(Exception e)
		{
			// Errors are only logged, so the caller gets the rows gathered before the failure,
			// possibly none.
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The result set, statement and connection are closed in that order, each in its own
			// try, so a failure to close one still lets the others close.
			if (rsWynik1 != null)
			{
				try
				{
					rsWynik1.close();
				}
				catch (Exception e1)
				{
					log.error(e1.getMessage(), e1);
				}
			}
			if (stat1 != null)
			{
				try
				{
					stat1.close();
				}
				catch (Exception e1)
				{
					log.error(e1.getMessage(), e1);
				}
			}
			if (conn1 != null) 
			{
				try 
				{
					conn1.close();
				} 
				catch (Exception e1) 
				{
					log.error(e1.getMessage(), e1);
				}
			}
		}

        return results;
    }

    /**
     * The result size is not computed; always returns 0.
     */
    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
    {
    	return 0;
    }

}
