/*
 * Lists the users who hold the reklamacje_realizator role, fetched through GetUsersWithConditions
 * and filtered by userRealName and userId. The rows are sorted on userRealNameReverse with Polish
 * collation, then cut to the requested page by P0013DataGeter.correctData.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.CUF.util.DataChoosers.GetUsersWithConditions;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCRealizator implements DataChooser {

	public static int size = 0;
	public static Logger log = Logger.getLogger(DCRealizator.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, 
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		   // Writes into the caller's mCustomKeys, so that map must be mutable and non-null, and
		   // the role and filter keys stay in it after the call.
		   mCustomKeys.put("roles","reklamacje_realizator");
		   
		   mCustomKeys.put("filterBy","userRealName,userId");
		   GetUsersWithConditions guwc = new GetUsersWithConditions();
		   // Always asks for up to 10000 rows from offset 0, whatever nStartItem and nLimit are;
		   // paging happens only after sorting.
		   List<Map<String, String>> resuList = guwc.getDataChooserResult(0, 10000, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		   int nSize = resuList.size();
		   // size keeps the count before paging: with 37 matches, nStartItem 20 and nLimit 10,
		   // size is 37 and rows 20 to 29 come back.
		   size = nSize;
		   resuList = P0013DataGeter.sortMapping(resuList, "userRealNameReverse");
		   resuList = P0013DataGeter.correctData(resuList, nStartItem, nLimit, nSize);
		   return resuList;
	}
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		mCustomKeys.put("roles","reklamacje_realizator");
		mCustomKeys.put("filterBy","userRealName,userId");
		// Counts through GetUsersWithConditions with the same two keys, without fetching or
		// sorting rows.
		return new GetUsersWithConditions().getDataChooserResultSize(mCriteria, mCustomKeys);
	}
}
