/*
 * Supplies currency choices with their CIT and VAT exchange rates. A query text of exactly PLN is
 * answered locally with one fixed row at rate 1. Any other text goes to the external query "PF -
 * Waluta" through ClientUtils, filtered by company symbol and by the two rate dates from the
 * criteria. Returned PLN rows have both rates forced to 1, and the total from the first row's
 * count entry is kept in the static size.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data chooser for currency chooser
 */
public class Currency implements DataChooser{

	/**
	 * Shared by all instances: the count of the last result call. getDataChooserResultSize counts
	 * the matches of its own criteria.
	 */
	public static Logger 		log = Logger.getLogger(SupplierNip.class);	
	public static int			size = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys)
	{
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();

		try
		{	
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
		
			// equals is case-sensitive, so "pln" takes the query path; this early return leaves
			// size unchanged.
			if(filter.equals("PLN")){
				Map<String, String> oneRow = new HashMap<String, String>();
				oneRow.put("waluta", "PLN");
				oneRow.put("opis", "Złoty");
				oneRow.put("kurs_cit", "1");
				oneRow.put("kurs_vat", "1");
				results.add(oneRow);
				return results;
			}
			
			String companySymbol = criteria.get("symbol_spolki");
			String citExchangeRateDate = criteria.get("data_kursu_cit");
			String vatExchangeRateDate = criteria.get("data_kursu_vat");
			
			
			// The count query gets only the company symbol, while the row query also gets both
			// rate dates, with a missing date sent as an empty string.
			List<ClientQueryParam> ifsCountQueryParams = new ArrayList<ClientQueryParam>();
			ifsCountQueryParams.add(new ClientQueryParam("symbol_spolki",companySymbol));

			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki",companySymbol));
			ifsQueryParams.add(new ClientQueryParam("data_kursu_cit",citExchangeRateDate==null?"":citExchangeRateDate));
			ifsQueryParams.add(new ClientQueryParam("data_kursu_vat",vatExchangeRateDate==null?"":vatExchangeRateDate));
			
			List<String> mappings = new ArrayList<String>();
			mappings.add("waluta");
			mappings.add("opis");
			mappings.add("kurs_cit");
			mappings.add("kurs_vat");
			
			results = ClientUtils.getIfsQueryDCResults("PF - Waluta", filter, startItem, limit, ifsCountQueryParams, ifsQueryParams, mappings);
			
			// dla PLN zawsze kurs = 1
			for(Map<String,String> result : results){
				if(result.get("waluta").equalsIgnoreCase("PLN")){
					result.put("kurs_cit", "1");
					result.put("kurs_vat", "1");
				}
			}
			if(results!=null && results.size()>0){

				// The first row carries the total in its count entry; it is parsed into size and
				// then removed so it does not reach the caller as a column.
				size = Integer.valueOf(results.get(0).get("count"));
				results.get(0).remove("count");
				
				
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		// Counts the rows returned for start 0 and an unbounded limit, which also overwrites the
		// static size.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
