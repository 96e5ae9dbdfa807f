/*
 * Data chooser for users with one fixed responsibility role: it writes that role string into
 * mCustomKeys under "roles", replacing any caller value, and lets UserChooser page the results
 * sorted by firstName ascending.
 */
package com.valdador.util.extension.P0066.dokumentacjaKadrowa.datachooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class getOsobaOdpowiedzialna implements DataChooser{
	
	static public int size = 0;	
	static public Logger log = Logger.getLogger(getOsobaOdpowiedzialna.class);
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Counts by loading every row (start 0, limit Integer.MAX_VALUE) and taking the list size;
		// the same call also replaces the static size with UserChooser's own total.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		mCustomKeys.put("roles", "proces_dokumentow_kadrowych:proces_dokumentow:pdk_odpowiedzialny_za_dokumentacje");
		UserChooser userChooser = new UserChooser();
		List<Map<String, String>> resuList =  userChooser.getDataChooserResult(nStartItem, nLimit, "firstName", "ASC", mCriteria, mCustomKeys);
		// Kept in a static field shared by all instances: the total of the latest query.
		size = userChooser.getDataChooserResultSize(mCriteria, mCustomKeys); 
		
		return resuList;
	}
}
