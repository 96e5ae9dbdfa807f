/*
 * Decides over AJAX whether a leave request of "ilosc_dni" days fits the remaining leave, and if
 * it does not, whether the HR system's "DATAD" date falls after the leave's end date. doGet parses
 * the counts from the request and loads holiday data for the end date's year through
 * HrSystemIntegration. It writes one XML "answer": "TRUE", the "DATAD" date itself, or "ERROR"
 * when no data is found.
 */
package com.talrarex.servlet.extension.P0056.urlop;

import com.talrarex.util.extension.P0056.HrSystemIntegration;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056CheckIfAdditionalHolidayIsOk extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CheckIfAdditionalHolidayIsOk.class);

	public void destroy() {

		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		AjaxXmlBuilder builder = new AjaxXmlBuilder();
		try {
			String urlop_dostepny = request.getParameter("urlop_dostepny");
			String urlop_zablokowany = request.getParameter("urlop_zablokowany");
			String data_koncowa_urlopu = request.getParameter("data_koncowa");
			String ilosc_dni = request.getParameter("ilosc_dni");
			String hr_ip = request.getParameter("hr_ip");
			// data_koncowa must be a "yyyy-MM-dd" date: its first four characters give the year,
			// and the later text comparison follows date order only in that format.
			String rok = data_koncowa_urlopu.substring(0, 4);
			
			// Available days may be fractional and are rounded half up ("12.5" gives 13); blocked
			// and requested days must be whole numbers, and "3.0" there throws
			// NumberFormatException into the catch.
			Long urlDost = Math.round(Double.valueOf(urlop_dostepny));
			Long urlZabl = Long.valueOf(urlop_zablokowany);
			Long iloscUrlopu = Long.valueOf(ilosc_dni);
			
			HashMap<String, Object> dataFromHr = HrSystemIntegration
					.getUserHolidaysData(hr_ip, rok);
			if (dataFromHr != null) {
				// A null or non-Double "DOD" fails here and ends in the catch, as does a null
				// "DATAD" in format below.
				Long urlopDodatkowy = Math.round((Double) dataFromHr.get("DOD"));
				Date urlopDodatkowyData = (Date) dataFromHr.get("DATAD");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String data_urlopu_dodatkowego = sdf.format(urlopDodatkowyData);
				
				// Example: 20 available, 2 blocked, 5 of "DOD" and 15 requested give -2, a
				// shortfall.
				Long result = urlDost - urlZabl - urlopDodatkowy - iloscUrlopu;
				
				if(result<0){
					// With a shortfall, a "DATAD" later than the end date is sent back as the
					// answer, e.g. "2024-07-01" for an end of "2024-06-30"; an equal or earlier
					// date still gives TRUE.
					if(data_urlopu_dodatkowego.compareTo(data_koncowa_urlopu)>0){
						builder.addItem("answer", data_urlopu_dodatkowego);
					}
					else{
						builder.addItem("answer", "TRUE");
					}
				}
				else{
					builder.addItem("answer", "TRUE");
				}
			} else {
				builder.addItem("answer", "ERROR");
			}
			response.setContentType("text/xml");
			out = response.getWriter();
			String sAjaxResponse = builder.toString();
			out.print(sAjaxResponse);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {

	}
}
