package com.talrarex.util;

/**
 * The free days that the notifications and reports leave out of a deadline (FreeDaysHelper:
 * weekends and public holidays).
 */
public class Notifications {

	/**
	 * The free days between the two dates (milliseconds), both days included.
	 */
	public long getFreeDayCnt(long startDate, long endDate) {
		return FreeDaysHelper.getFreeDayCnt(startDate, endDate);
	}
}
