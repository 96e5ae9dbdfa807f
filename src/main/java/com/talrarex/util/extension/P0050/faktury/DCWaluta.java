/*
 * Lists currencies from ExecuteQueryDataChooser, then passes the fetched page and the
 * data_kursu_wymiany criterion to P0050Tools.getCurrencyExchange. The list that method returns is
 * what the caller receives.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.extension.P0050.P0050Tools;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCWaluta implements DataChooser {
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCWaluta.class);
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		// The query sort is left blank, so the caller's ordering is ignored.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		String sDatakursuWymiany = mCriteria.get("data_kursu_wymiany");
		P0050Tools tools = new P0050Tools();
		result = tools.getCurrencyExchange(result, sDatakursuWymiany);
		// This count comes from the query, not from the list returned by getCurrencyExchange, so
		// the two differ if that method adds or drops rows.
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}

}
