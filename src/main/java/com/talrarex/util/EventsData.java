/*
 * Holds one calendar entry for a process activity. The constructor arguments are stored as given,
 * and Lombok's @Data generates the accessors for the fields. The year, month and day strings and
 * the history key are computed on each call, from actStartTimes and assgIds respectively.
 */
package com.talrarex.util;

import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;

import java.util.Date;

import lombok.Data;

import org.apache.log4j.Logger;

@Data
public class EventsData {
	public static Logger log = Logger.getLogger(EventsData.class);
	private String taskType;
	private String procDefName;
	private String actDefName;
	private String procDefId;
	private String procIds;
	private String assgIds;
	private String procNames;
	private String procDescrs;
	private String actNames;
	private String sColor;
	private String calendarUsername;
	/**
	 * Epoch milliseconds; the year, month and day getters all read this one value.
	 */
	private long actStartTimes;
	private String redirect;
	
	/**
	 * Delegates to the full constructor with "ShowCalendar.do" as the redirect value.
	 */
	public EventsData(String sTaskType, String sProcDefId, String sActDefName, String sProcDefName, String sProcIds, String sAssgIds, String sProcNames, String sProcDescrs, String sActNames, long lStartTimes, String sColor){
		this(sTaskType, sProcDefId, sActDefName, sProcDefName, sProcIds, sAssgIds, sProcNames, sProcDescrs, sActNames, lStartTimes, sColor, "ShowCalendar.do");
	}
	public EventsData(String sTaskType, String sProcDefId, String sActDefName, String sProcDefName, String sProcIds, String sAssgIds, String sProcNames, String sProcDescrs, String sActNames, long lStartTimes, String sColor, String sRedirect){
		this.taskType = sTaskType;
		this.procDefId = sProcDefId;
		this.actDefName = sActDefName;
		this.procDefName = sProcDefName;
		this.procIds = sProcIds;
		this.assgIds = sAssgIds;
		this.procNames = sProcNames;
		this.procDescrs = sProcDescrs;
		this.actNames = sActNames;
		this.actStartTimes = lStartTimes;
		this.sColor = sColor;
		this.redirect = sRedirect;
	}
	
	/**
	 * Date.getYear counts from 1900, so 1900 is added back, and fields are read in the JVM default
	 * time zone, e.g. 0 ms with a UTC default gives "1970".
	 */
	public String getYear(){
		long iDate = new Long(this.actStartTimes);
		Date date = new Date(iDate);
		return ""+(1900+date.getYear());
	}

	/**
	 * Date.getMonth is zero-based, so the 1 is added to make January "1" rather than "0".
	 */
	public String getMonth(){
		long iDate = new Long(this.actStartTimes);
		Date date = new Date(iDate);
		return ""+(1+date.getMonth());
	}

	/**
	 * getDate is already the 1-based day of month, so no offset is needed here.
	 */
	public String getDay(){
		long iDate = new Long(this.actStartTimes);
		Date date = new Date(iDate);
		return ""+date.getDate();
	}

	/**
	 * Looks up the ShaKey bean from the Spring context on every call and passes it assgIds; any
	 * exception, including a failed lookup, yields an empty string instead of propagating.
	 */
	public String getHistoryKey() {
		try {
			return SpringContext.getBean(ShaKey.class).get(assgIds);
		} catch (Exception e) {
			return "";
		}
	};
}
