/*
 * Lists the users who check invoice content by setting filters in mCustomKeys and then delegating
 * to UserChooser. Both methods derive the same role from the rodzaj_faktury criterion. Both also
 * limit users to the dzial_symbol unit when it is given, so the count matches the pages.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCOsobaMerytoryczna implements DataChooser {
	public static Logger log = Logger.getLogger(DCOsobaMerytoryczna.class);

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Only the exact value "magazynowa" selects the warehouse-invoice role; any other value,
		// such as "kosztowa", selects the general role. A missing rodzaj_faktury or dzial_symbol
		// criterion throws NullPointerException.
		String sRoleId = mCriteria.get("rodzaj_faktury").equals("magazynowa") ? "mof_osoba_merytoryczna___faktury_magazynowe" : "mof_osoba_merytoryczna";
		mCustomKeys.put("roles", "millanoFaktury:proces_faktur:" + sRoleId);
		String sDzialSymbol = mCriteria.get("dzial_symbol");
		// An empty symbol adds no unit filter, and any ouSymbols value already in the caller's map
		// is left as it was.
		if (!sDzialSymbol.isEmpty()) {
			mCustomKeys.put("ouSymbols", sDzialSymbol);
		}
		return new UserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		String sRodzajFaktury = mCriteria.get("rodzaj_faktury");
		String sRoleId = "";
		if(sRodzajFaktury.equals("magazynowa")){
			sRoleId = "mof_osoba_merytoryczna___faktury_magazynowe";
		} else {
			sRoleId = "mof_osoba_merytoryczna";
		}
		log.debug("Pobieram osoby merytoryczne dla roli: " + sRoleId);
		mCustomKeys.put("roles", "millanoFaktury:proces_faktur:" + sRoleId);
		String sDzialSymbol = mCriteria.get("dzial_symbol");
		if (!sDzialSymbol.isEmpty()) {
			mCustomKeys.put("ouSymbols", sDzialSymbol);
		}
		UserChooser userChooser = new UserChooser();
		// The caller's sort arguments are ignored, and rows always come ordered by first name,
		// ascending.
		return userChooser.getDataChooserResult(nStartItem, nLimit, "firstName", "ASC", mCriteria, mCustomKeys);
	}
}
