/*
 * Supplies the shipment forms for a chooser. It reads the "kol_forma_wysylki" value of every
 * record in the "tab_formy_wysylki" virtual table and sorts the values with a Polish collator. It
 * returns one "formaPrzesylki" row per value, and duplicate values each keep their own row.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Zwraca formy wysyłki z tabeli tab_formy_wysylki posortowane alfabetycznie wg polskiego porządku.
 */
public class P0031DataChooserFormaPrzesylki implements DataChooser {

	public static Logger log = Logger.getLogger(P0031DataChooserFormaPrzesylki.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		ArrayList<String> alFormy = new ArrayList<String>();
		
		// If the column is not defined, no records are read and an empty list is returned.
		if(VColumn.exists("tab_formy_wysylki", "kol_forma_wysylki")){
	    	ArrayList<Record> alRec = VRecord.getRecords("tab_formy_wysylki");
	    	for(int i=0; i<alRec.size(); i++){
	    		Record rec = alRec.get(i);
	    		String formaWysylki = (String)rec.getValue("kol_forma_wysylki");
	    		alFormy.add(formaWysylki);
	    	}
		}
		
		String[] aFormy = new String[alFormy.size()];
		aFormy = alFormy.toArray(aFormy);
		// The Polish collator follows the alphabet, so "Łąka" sorts after "Lato" and before
		// "Zima". Plain String order would put it after "Zima", because Ł has a higher code point
		// than Z.
		Arrays.sort(aFormy, Collator.getInstance(new Locale("pl", "PL")));

		for(int v=0; v<aFormy.length; v++){

			Map<String, String> oneResult = new HashMap<String, String>();
			oneResult.put("formaPrzesylki", aFormy[v]);
			results.add(oneResult);
			
		}
		return results;	
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria ,Map<String, String> mCustomKeys) {
		// Reports zero whatever the criteria are.
		return 0;
	}

}
