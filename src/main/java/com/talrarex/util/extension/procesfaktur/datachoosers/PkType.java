/*
 * Turns the form's company, invoice kind and invoice type criteria into parameters of a stored IFS
 * query and returns one page of PK type rows, each with typ_pk and opis. The total count arrives
 * in the first row and is kept in the static size after each successful query.
 * getDataChooserResultSize does not read size; it asks for every row and counts them.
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
 * Data chooser of the accounting voucher (PK) type of an invoice: the stored IFS query "PF - Typ PK" for the company
 * (symbol_spolki), the invoice's kind (rodzaj_faktury) and type (typ_faktury).
 */
public class PkType implements DataChooser {

	public static Logger log = Logger.getLogger(SupplierNip.class);
	/**
	 * Total from the last successful query, or 0 when its page was empty; a query that throws
	 * leaves it as it was.
	 */
	public static int size = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		try {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", criteria.get("symbol_spolki")));
			ifsQueryParams.add(new ClientQueryParam("rodzaj_faktury", criteria.get("rodzaj_faktury")));
			ifsQueryParams.add(new ClientQueryParam("typ_faktury", criteria.get("typ_faktury")));
			List<String> mappings = new ArrayList<String>();
			mappings.add("typ_pk");
			mappings.add("opis");
			// Only startItem and limit shape the page, and the typed text is passed as the filter;
			// orderProperty and order are ignored.
			results = ClientUtils.getIfsQueryDCResults("PF - Typ PK", criteria.get("GetDataChooserContentServlet_parameter_query"),
					startItem, limit, ifsQueryParams, mappings);
			size = 0;
			if (results.size() > 0) {
				// The count is removed so the first row keeps only the mapped columns; if it is
				// missing, Integer.valueOf(null) throws and the catch still returns the page.
				size = Integer.valueOf(results.get(0).remove("count"));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys) {
		// For 37 matching rows this returns 37 by fetching them all.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, criteria, customKeys).size();
	}
}
