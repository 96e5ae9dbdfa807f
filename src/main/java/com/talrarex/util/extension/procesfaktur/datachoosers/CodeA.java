/*
 * Fetches a page of A codes for one company through the named query PF - Kod A, filtered by the
 * typed text, and hands the rows to a data chooser. Paging is passed to the query itself. The
 * first returned row carries the total count, which is moved into the static size field before
 * joinColumnCharacteristic post-processes the rows.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class CodeA implements DataChooser {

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

			List<ClientQueryParam> ifsQueryParams= new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			
			// Column names mapped from the query result into each row, in this order.
			List<String> mappings= new ArrayList<String>();
			mappings.add("kod_a");
			mappings.add("opis");
			mappings.add("kod_b_wymagany");
			mappings.add("kod_c_wymagany");
			mappings.add("kod_d_wymagany");
			mappings.add("kod_e_wymagany");
			mappings.add("kod_f_wymagany");
			mappings.add("kod_g_wymagany");
			mappings.add("kod_h_wymagany");
			mappings.add("kod_i_wymagany");
			mappings.add("kod_j_wymagany");
			
			results= ClientUtils.getIfsQueryDCResults("PF - Kod A", filter, startItem, limit, ifsQueryParams, mappings);
			
			if (results != null && results.size() > 0 )
			{
				// The total comes only from the count entry of the first row and is removed so it
				// does not appear as a column; with no rows, size keeps its previous value.
				size= Integer.valueOf(results.get(0).get("count"));
				results.get(0).remove("count");
				
			}
			
			ClientUtils.joinColumnCharacteristic(results);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;

	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Counts the rows returned for limit Integer.MAX_VALUE rather than reading the size field.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
