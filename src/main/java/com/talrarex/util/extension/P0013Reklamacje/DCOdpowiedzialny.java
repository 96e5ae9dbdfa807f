/*
 * Offers users with the complaint responsible-person role. It puts the role and filter keys into
 * the caller's custom key map and loads the users through GetUsersWithConditions. The users are
 * then sorted by "userRealNameReverse" and cut to the requested page here. The size method sets
 * the same keys and returns the delegate's count.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.CUF.util.DataChoosers.GetUsersWithConditions;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCOdpowiedzialny implements DataChooser{

	/**
	 * Shared by all instances; holds the size from the latest search.
	 */
	static public int size = 0;
	
	public static Logger log = Logger.getLogger(DCOdpowiedzialny.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		//Ustawiam zapytania o osobę odpowiedzialną
		mCustomKeys.put("roles", "reklamacje_odpowiedzialny");
		// The caller's map is changed in place and must accept puts.
		mCustomKeys.put("filterBy", "userRealName,userId");
		
		//pobieram osoby odpowiedzialne
		GetUsersWithConditions guwc = new GetUsersWithConditions();
		// Up to 10000 users are loaded from the start so the local sort sees the whole set before
		// paging. Any beyond that are dropped.
		List<Map<String,String>> resuList = 
			guwc.getDataChooserResult(0, 10000, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		int nSize = resuList.size();
		// Holds the count before paging, capped by the fetch limit.
		size = nSize;
		
		//ustawienie sortowania i ministrony
		resuList = P0013DataGeter.sortMapping(resuList,"userRealNameReverse");
		resuList = P0013DataGeter.correctData(resuList, nStartItem, nLimit, nSize);
			
		return resuList;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Has to match the keys set in the result method so that the count agrees with the list.
		mCustomKeys.put("roles", "reklamacje_odpowiedzialny");
		mCustomKeys.put("filterBy", "userRealName,userId");
		return new GetUsersWithConditions().getDataChooserResultSize(mCriteria, mCustomKeys);
	}
}
