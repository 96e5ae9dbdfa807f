/*
 * Data chooser that lists users holding one fixed role by delegating to UserChooser, then adds
 * each listed user's number to that user's record under "userNo". getDataChooserResult fetches the
 * page, stores the total in the static size, passes the list through
 * DataChooserTools.checkNoOfResults, and then looks up each remaining record's userName with the
 * UserFinder.
 */
package com.valdador.util.extension.P0066.dokumentacjaKadrowa.datachooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.util.extension.P9001.tools.DataChooserTools;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCOsobaRejestrowana  implements DataChooser{
	
	static public int size = 0;	
	static public Logger log = Logger.getLogger(DCOsobaRejestrowana.class);
	static public String  nameDCKEYColumnForQuery = "fullName";

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Counts by requesting every row from index 0 up to Integer.MAX_VALUE and taking the list
		// size; this also runs all the userNo lookups and overwrites the static size.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		// Replaces any "roles" entry in the caller's mCustomKeys map, and the sort is always
		// firstName ascending, whatever sOrderProperty and sOrder say.
		mCustomKeys.put("roles", "box_urlopy:box_urlopy:zastepca");
		UserChooser userChooser = new UserChooser();
		List<Map<String, String>> resuList =  userChooser.getDataChooserResult(nStartItem, nLimit, "firstName", "ASC", mCriteria, mCustomKeys);
		// Stored in a static field shared by all instances: the total of the latest call.
		size = userChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
		
		resuList = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys,
				this, nameDCKEYColumnForQuery, resuList);
		UserFinder userFinder= FinderFactory.getUserFinder();
		
		for(Map<String, String> record : resuList) {
			
			String sUserName = record.get("userName");
			
			User user = userFinder.findByUserName(sUserName);
			
			// A user the finder does not return gets no "userNo" key in its record.
			if(user != null) {
				String userNo = user.getNumber();
				
				record.put("userNo", userNo);
			}
		}
	
		// When that total is 0, the static size falls back to the number of records on this page.
		if(size == 0)
			size = resuList.size();
		
		return resuList;
	}
}
