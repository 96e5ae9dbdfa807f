/*
 * Looks up merchant order numbers, with production order number and net order value, through the
 * external query "PF - Nr zlecenia handlowego". The query is filtered by company symbol and the
 * typed text. ClientUtils is given startItem and limit, and the total from the first row's count
 * entry goes into the static size.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data chooser for Merchant Order Number
 */
public class MerchantOrderNumber implements DataChooser{

	public static Logger 		log = Logger.getLogger(SupplierNip.class);	
	/**
	 * Shared by all instances: the count of the last result call. getDataChooserResultSize counts
	 * the matches of its own criteria.
	 */
	public static int			size = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys)
	{
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
		Connection conn = null;

		try
		{	
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");

			String companySymbol = criteria.get("symbol_spolki");			
			
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki",companySymbol));

			List<String> mappings = new ArrayList<String>();
			mappings.add("nr_zlecenia_handlowego");
			mappings.add("nr_zlec_prod");
			mappings.add("wartosc_netto_zlecenia");
			
			final String queryName = "PF - Nr zlecenia handlowego";
			
			
			// This overload takes a single parameter list, unlike the Currency chooser, which
			// passes separate count and row parameters.
			results = ClientUtils.getIfsQueryDCResults(queryName, filter, startItem, limit, ifsQueryParams, mappings);
			
			if(results!=null && results.size()>0){

				// size is read from the count entry of the first row, which is then dropped from
				// that row.
				size = Integer.valueOf(results.get(0).get("count"));
				results.get(0).remove("count");
				
				
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		finally
		{
			// A failed disconnect is logged, not thrown, so the results built above are still
			// returned.
			try 
			{
				InternalDataBase.distconnect(conn);
			} 
			catch (SQLException e) 
			{
				log.error(e.getMessage(),e);
			}
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		// Returns the number of rows that a call with start 0 and limit Integer.MAX_VALUE yields,
		// rewriting size as it goes.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
