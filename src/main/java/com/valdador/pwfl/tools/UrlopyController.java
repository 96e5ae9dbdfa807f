/*
 * Checks a leave request. The start and end date strings are parsed,
 * UserHolidayService.daysBeetween counts the requested days with the given counting flag, and the
 * user's available days for the leave type and circumstance are fetched. The answer is a status
 * map, with the requested and remaining day counts added only when the request fits.
 */
package com.valdador.pwfl.tools;

import com.talrarex.util.MathFunctions;
import com.valdador.util.extension.P9001.tools.Tools;
import com.valdador.util.extension.P9001.urlopy.UserHolidayService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/urlopy")
public class UrlopyController 
{
	public static Logger log = Logger.getLogger(UrlopyController.class);

	@ResponseBody
	@RequestMapping(value = "getHolidayDayNo", method = RequestMethod.GET)
	public Map<String, String> getHolidayDayNo(String sTaskUserName, String sDataRozpoczeciaUrlopu, String sDataZakonczeniaUrlopu, String sRodzajUrlopu, String sOkolicznosc, String sLiczoneWDniachRoboczych)
	{
		Map<String, String> result = new HashMap<String, String>();
		try
		{
			Calendar cDataRozpoczeciaUrlopu = Calendar.getInstance();
			Calendar cDataZakonczeniaUrlopu = Calendar.getInstance();
			
			cDataRozpoczeciaUrlopu.setTime(Tools.convertDateFromStringToDate(sDataRozpoczeciaUrlopu));
			cDataZakonczeniaUrlopu.setTime(Tools.convertDateFromStringToDate(sDataZakonczeniaUrlopu));
			
			double dRealHolidayDays = UserHolidayService.daysBeetween(sLiczoneWDniachRoboczych, cDataRozpoczeciaUrlopu, cDataZakonczeniaUrlopu);
			
			UserHolidayService userHolidayService = new UserHolidayService(sTaskUserName);
			
			String sAvailableDayNo = userHolidayService.getDayNoByUserNameAndHolidayType(sRodzajUrlopu, sOkolicznosc, cDataRozpoczeciaUrlopu.getTime(), cDataZakonczeniaUrlopu.getTime());
			
			// The service returns the count as text that may use a decimal comma, for example 12,5
			// becomes 12.5.
			Double dAvailableDayNo = Double.parseDouble(sAvailableDayNo.replace(",", "."));
			
			// The shortage test runs first, so 3 requested against 2.5 available gives
			// noSufficentDays. Zero requested gives noHolidayDay only when the available count is
			// not negative.
			if( dRealHolidayDays > dAvailableDayNo)
			{
				result.put("status", "noSufficentDays");
			}
			else if(dRealHolidayDays == 0)
			{
				result.put("status", "noHolidayDay");
			}
			else
			{
				result.put("status", "ok");
				result.put("dayNo", UserHolidayService.formatDoubleToUserText(dRealHolidayDays));
				// Remaining days are available minus requested, for example 12.5 minus 3 gives
				// 9.5.
				double dOtherDayNo = MathFunctions.subtract(dAvailableDayNo, dRealHolidayDays);
				result.put("otherDayNo", UserHolidayService.formatDoubleToUserText(dOtherDayNo));
			}
		}
		catch(Exception ex)
		{
			// Any failure, such as an unparsable date or a null or non-numeric day count, yields
			// only status error, with no day counts.
			log.error(ex.getMessage(), ex);
			result.put("status", "error");
		}
		
		return result;
	}

}
