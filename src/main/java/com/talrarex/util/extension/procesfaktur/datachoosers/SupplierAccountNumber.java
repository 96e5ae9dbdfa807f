package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The suppliers' bank accounts of the invoice flow: the payment method that a company's supplier accounts are assigned
 * to by default.
 */
public class SupplierAccountNumber {

	public static Logger log = Logger.getLogger(SupplierNip.class);

	/**
	 * The company's default payment method, from the stored IFS query "PF - Domyślna metoda płatności"; null where it has
	 * none or IFS can not be asked.
	 */
	public static String getDefaultPaymentWay(String companySymbol) {
		try {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			List<String> mappings = new ArrayList<String>();
			mappings.add("metoda_platnosci");
			List<Map<String, String>> results = ClientUtils.getIfsQueryDCResults("PF - Domyślna metoda płatności", "", 0, 1,
					ifsQueryParams, mappings);
			return results.isEmpty() ? null : results.get(0).get("metoda_platnosci");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
