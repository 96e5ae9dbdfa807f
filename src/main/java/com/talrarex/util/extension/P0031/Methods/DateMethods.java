/*
 * Formats dates as text with a SimpleDateFormat pattern; the current-time and epoch-millisecond
 * variants both build a Date and delegate to getDate(Date, String).
 */
package com.talrarex.util.extension.P0031.Methods;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DateMethods {

	public static Logger log =org.apache.log4j.Logger.getLogger("DateMethods.class");
	
	public static String getCurrentDate(String sDataFormat){
		log.trace("****************** getCurrentDate *******************");
		
		Date dt = new Date();
		
		return getDate(dt, sDataFormat);
	}
	
	public static String getDate(String sDataFormat, long lTime){
		log.trace("****************** getDateFromLong *******************");
		
		Date dt = new Date(lTime);
		
		return getDate(dt, sDataFormat);
	}
	
	public static String getDate(Date dDate, String sDataFormat){
		log.trace("****************** getDateFromDate *******************");
		
		// A new formatter is built per call and uses the default locale and time zone; an invalid
		// pattern throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(sDataFormat);
		return sdf.format(dDate);
	}
	
}
