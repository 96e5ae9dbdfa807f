/*
 * Fills form fields over AJAX with the end date and day count of a leave period. doGet reads the
 * start date ("param"), end date ("param1") and "hr_ip" ("param2"), splits "dest" on ";" into
 * target field names and writes one XML item per target. With two targets it returns an end date
 * and a count; with any other number only the first target is written. The count comes from the HR
 * system through getDatesDifferenceFromExternalSystem and is passed on only if it parses as a
 * whole number.
 */
package com.talrarex.servlet.extension.P0056.urlop;

import com.talrarex.util.extension.P0056.HrSystemIntegration;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

/**
 * P0056
 *
 */
public class P0056CopyDate extends HttpServlet {
	
	public static Logger log = Logger.getLogger(P0056CopyDate.class);
	
	@Override
	public void destroy() {		
		super.destroy();
	}
	
	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response){
		PrintWriter out = null;
		AjaxXmlBuilder builder = new AjaxXmlBuilder();
		try{
			String dateFrom = request.getParameter("param");
			String dateTo = request.getParameter("param1");
			String hr_ip = request.getParameter("param2");
			
			
			String[] destination = request.getParameter("dest").split(";");
			if(destination.length==2){
				// An empty end date copies the start date into the end field and sets the count to
				// "1"; a missing "param1" throws here and ends in the outer catch.
				if(dateTo.compareTo("")==0){
					builder.addItem(destination[0], dateFrom);
					builder.addItem(destination[1], "1");
				}
				else{
					// SimpleDateFormat is lenient by default, so out-of-range fields such as month
					// 13 roll over instead of failing the parse.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try{
						Date dDateFrom = sdf.parse(dateFrom);
						Date dDateTo = sdf.parse(dateTo);
						
						// An end before the start is handled like an empty end: for 2024-05-10 to
						// 2024-05-08 the end becomes 2024-05-10 and the count 1.
						if(dDateTo.compareTo(dDateFrom)<0){
							builder.addItem(destination[0], dateFrom);
							builder.addItem(destination[1], "1");
						}
						else{
							String datesDifference = getDatesDifferenceFromExternalSystem(hr_ip, dateFrom, dateTo);
							
							try{
								// The parsed value is discarded and only the text is checked, so
								// "3" is passed on while "" or "3.5" lands in the catch below with
								// an empty count but the end date kept.
								Long.valueOf(datesDifference);
								builder.addItem(destination[0], dateTo);
								builder.addItem(destination[1], datesDifference);
							}
							catch (NumberFormatException e){
								log.info("Procedura pobierająca dni urlopu zwróciła błędną wartość: "+datesDifference);
								builder.addItem(destination[0], dateTo);
								builder.addItem(destination[1], "");
							}
						}
					}
					catch (ParseException e){
						// Unparseable dates clear both fields.
						builder.addItem(destination[0], "");
						builder.addItem(destination[1], "");
					}
				}
			}
			else{
				// With one target, or more than two, only destination[0] is written: "0" for a
				// reversed range, the HR count if numeric, and an empty string otherwise,
				// including when param1 is empty and cannot be parsed.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try{
					Date dDateFrom = sdf.parse(dateFrom);
					Date dDateTo = sdf.parse(dateTo);
					
					if(dDateTo.compareTo(dDateFrom)<0){
						builder.addItem(destination[0], "0");
					}
					else{
						String datesDifference = getDatesDifferenceFromExternalSystem(hr_ip, dateFrom, dateTo);
						
						try{
							Long.valueOf(datesDifference);
							builder.addItem(destination[0], datesDifference);
						}
						catch (NumberFormatException e){
							log.info("Procedura pobierająca dni urlopu zwróciła błędną wartość: "+datesDifference);
							builder.addItem(destination[0], "");
						}
					}
				}
				catch (ParseException e){
					builder.addItem(destination[0], "");
				}
			}
			
			
			response.setContentType("text/xml");
			out = response.getWriter();
			String sAjaxResponse = builder.toString();			
			out.print(sAjaxResponse);	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Turns a null from HrSystemIntegration into an empty string, so callers get a String that
	 * fails the numeric check rather than a null.
	 */
	private String getDatesDifferenceFromExternalSystem(String hr_ip, String dateFrom, String dateTo){
		
		String answer = HrSystemIntegration.getNumberOfDaysBetweenDates(hr_ip, dateFrom, dateTo);
		
		if(answer==null){
			return "";
		}
		else{
			return answer;
		}
		
	}
	
	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response)throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	public void init() throws ServletException {
		
	}
}
