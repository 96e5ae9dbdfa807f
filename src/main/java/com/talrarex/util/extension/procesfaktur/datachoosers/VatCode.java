/*
 * Offers VAT codes with description, rate and tax type from the external query "PF - Kod podatku
 * VAT", filtered by company symbol and the typed text. The total from the first row's count entry
 * is kept in the static size. Every returned rate has commas replaced by dots.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data chooser for VAT code
 */
public class VatCode implements DataChooser{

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

		try
		{	
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = criteria.get("symbol_spolki");
			
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki",companySymbol));

			List<String> mappings = new ArrayList<String>();
			mappings.add("kod_podatku_vat");
			mappings.add("opis");
			mappings.add("stawka_podatku_vat");
			mappings.add("typ_podatku");
			
			results = ClientUtils.getIfsQueryDCResults("PF - Kod podatku VAT", filter, startItem, limit, ifsQueryParams, mappings);
			
			
			if(results!=null && results.size()>0){

				size = Integer.valueOf(results.get(0).get("count"));

				for(Map<String,String> result : results){
					// Turns a decimal comma into a dot, so "23,00" becomes "23.00"; count is
					// removed only after this loop, which touches nothing but the rate.
					result.put("stawka_podatku_vat", result.get("stawka_podatku_vat").replace(",","."));
				}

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
		// Counts the rows returned for start 0 and limit Integer.MAX_VALUE, which also rewrites
		// size.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
