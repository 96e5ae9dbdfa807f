/*
 * Wraps a Shark WfActivity and reads its key, name, state, assigned user and completed duration.
 * convert builds the wrappers and also loads the AdminMisc that getActivityUser and
 * getActivityDuration use, so it must run before either of those is called.
 */
package com.talrarex.util;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.AdminMisc;

public class SearchTaskVariable {
	private WfActivity		wfActivity;
	/**
	 * Static and shared by every instance. Only convert assigns it, and each call reloads it.
	 */
	private static AdminMisc adminMisc;
	
	public SearchTaskVariable(WfActivity wfActivity) {		
		this.wfActivity = wfActivity;		
	}

	public String  getActivityKey() throws BaseException {
		return wfActivity.key();
	}
	
	public String  getActivityName() throws BaseException {		
		return wfActivity.name();
	}
	
	public String getActivityUser() throws BaseException {
		return adminMisc.getActivityResourceUsername(
    			wfActivity.container().key(), wfActivity.key());
	}
	
	public String getActivityState() throws BaseException {
		return wfActivity.state();
	}
	
	public static  SearchTaskVariable[] convert(WfActivity[] collection) {
		// Null input returns null. An empty array still loads adminMisc and returns an empty
		// array.
		if (collection == null)
			return null;
		adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		SearchTaskVariable[] retCollection = new SearchTaskVariable[collection.length];
		for (int i = 0; i < collection.length; i++) {
			retCollection[i] = new SearchTaskVariable(collection[i]);
		}
		return retCollection;
	}

	public long getActivityDuration() throws BaseException {
		  // Only a state of exactly closed.completed yields a duration, computed as finish time
		  // minus created time; for example, created 1000 and finished 4500 gives 3500. Any other
		  // state returns -1.
		  if ("closed.completed".equals(wfActivity.state())) {
			  long timeFinish = adminMisc.getActivityFinishTime(
					  wfActivity.container().key(), wfActivity.key());
			  long timeStart  = adminMisc.getActivityCreatedTime(
					  wfActivity.container().key(), wfActivity.key());
				return timeFinish - timeStart;
		  } else {
			  return -1;
		  }
	}
	
}
