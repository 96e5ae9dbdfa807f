/*
 * Offers order numbers with their value and date columns through one of several external queries,
 * chosen from the invoice kind and company symbol in the criteria. The chosen query name and
 * parameter list go to ClientUtils, and the total from the first row's count entry lands in the
 * static size. Both value columns in each row are then shortened by two characters.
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

/**
 * Data chooser for order number
 */
public class OrderNumber implements DataChooser{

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
			String companySymbol = criteria.get("symbol_spolki");
			
			String supplierId = criteria.get("id_dostawcy");
			
			String invoiceKind = criteria.get("rodzaj_faktury");

			
			String queryName = "PF - Nr zamówienia - OGÓLNE";
			
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki",companySymbol));

			// The invoice kind "Narzuty do zamówień" (any case) switches to its own query and
			// sends only the company symbol; every other kind also filters by supplier id and the
			// two state values.
			if(invoiceKind.equalsIgnoreCase("Narzuty do zamówień"))
			{
				queryName = "PF - Nr zamówienia - NARZUTY DO ZAMÓWIEŃ";
				
			} else {
				ifsQueryParams.add(new ClientQueryParam("id_dostawcy",supplierId));
				ifsQueryParams.add(new ClientQueryParam("stan_przyjete","Przyjęte"));
				ifsQueryParams.add(new ClientQueryParam("stan_zamkniete","Zamknięte"));
				
				// The Kooperacja kind for company 01 or 04 gets a company-specific query whose
				// name repeats the symbol: for 01 it is "PF - Nr zamówienia - KOOPERACJA 01 01"
				// with like1, and for 04 both like1 and like2 are added.
				if(invoiceKind.equalsIgnoreCase("Kooperacja") && (companySymbol.equalsIgnoreCase("01") || companySymbol.equalsIgnoreCase("04"))){
					queryName = "PF - Nr zamówienia - KOOPERACJA "+companySymbol;
					
					if(companySymbol.equalsIgnoreCase("01"))
					{
						queryName += " 01";
						ifsQueryParams.add(new ClientQueryParam("like1","01S%"));
					}
					else if (companySymbol.equalsIgnoreCase("04")) 
					{
						queryName += " 04";
						ifsQueryParams.add(new ClientQueryParam("like1","04K%"));
						ifsQueryParams.add(new ClientQueryParam("like2","04C%"));
					}	
				}
			}
			
			log.debug("queryName="+queryName);
			
			List<String> mappings = new ArrayList<String>();
			mappings.add("nr_zamowienia_t_zam");
			mappings.add("wartosc_z_zamowienia_t_zam");
			mappings.add("data_ostatniej_pz_t_zam");
			mappings.add("wartosc_z_pz_t_zam");
			
			// The same parameter list is passed for both the count and the row query.
			results = ClientUtils.getIfsQueryDCResults(queryName, filter, startItem, limit, ifsQueryParams, ifsQueryParams, mappings, 2);

			if(results!=null && results.size()>0){

				size = Integer.valueOf(results.get(0).get("count"));
				results.get(0).remove("count");


			}
			
			for(Map<String,String> result : results){
				
				String orderValue = result.get("wartosc_z_zamowienia_t_zam");
				String pzValue = result.get("wartosc_z_pz_t_zam");
				
				if(StringUtils.isBlank(orderValue)){
					orderValue = "";
				} else {
					// Non-blank values lose their last two characters, so "1234500" becomes
					// "12345"; blank or null values become an empty string.
					orderValue = orderValue.substring(0, orderValue.length()-2);
				}
				
				if(StringUtils.isBlank(pzValue)){
					pzValue = "";
				} else {
					pzValue = pzValue.substring(0, pzValue.length()-2);
				}
				
				result.put("wartosc_z_zamowienia_t_zam", orderValue);
				result.put("wartosc_z_pz_t_zam", pzValue);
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
		// Counts the rows for start 0 and limit Integer.MAX_VALUE; as a side effect, size is
		// overwritten.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
