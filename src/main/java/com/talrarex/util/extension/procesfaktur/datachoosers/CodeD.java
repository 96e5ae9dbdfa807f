/*
 * Fetches a page of D codes for one company through the named query PF - Kod D, passing the
 * company symbol and a type pattern ending in %. For company 02 the typ_preliminarza criterion is
 * required and used as a prefix. Other companies match every type and get the form's kod_a and
 * kod_c copied into each row. The first row's count entry becomes the static size field.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class CodeD implements DataChooser {

	public static Logger log= Logger.getLogger(SupplierNip.class);
	public static int size= 0;

	@SuppressWarnings("rawtypes")
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results= new ArrayList<Map<String, String>>();
		try {
			
			String filter= criteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol= criteria.get("symbol_spolki");
			String codeA= criteria.get("kod_a");
			String codeC= criteria.get("kod_c");
			String estimateType= criteria.get("typ_preliminarza");//styp kodu d
			
			// For 02, type X becomes the pattern X%, and a blank type returns an empty list at
			// once without querying or touching size; every other company uses % alone.
			if (companySymbol.equalsIgnoreCase("02"))
			{
				if(StringUtils.isBlank(estimateType))
					return results;
				else
					estimateType= estimateType + "%";
			}
			else
				estimateType= "%"; //uzyskanie wszystkich kodów D, niezależnie od ich STYP
			
			List<ClientQueryParam> ifsQueryParams= new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("typ_preliminarza", estimateType));

			List<String> mappings= new ArrayList<String>();
			mappings.add("kod_d");
			mappings.add("kod_a");
			mappings.add("kod_c");
			mappings.add("opis");
			
			results= ClientUtils.getIfsQueryDCResults("PF - Kod D", filter, startItem, limit, ifsQueryParams, mappings);
			
			//uzupełnienie kodów A i C dla spółek innych niż 02
			if (!companySymbol.equalsIgnoreCase("02")) 
			{
				// Overwrites kod_a and kod_c in every row with the criteria values, null if they
				// are absent. This runs before the count is read, so the first row is changed as
				// well.
				for (Map<String, String> result : results) 
				{
					result.put("kod_a", codeA);
					result.put("kod_c", codeC);
				}
			}

			if (results != null && results.size() > 0 )
			{
				size= Integer.valueOf(results.get(0).get("count"));
				results.get(0).remove("count");
				
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;

	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
