/*
 * Answers an AJAX check of whether a requested leave date is not later than the "DZ" date in the
 * HR record of the person given by "hr_ip". doGet looks the person up through HrSystemIntegration,
 * compares the two dates as "yyyy-MM-dd" text and writes an XML item "answer" of "TRUE" or
 * "FALSE". Exceptions are only logged and leave the body empty.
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

public class P0056CheckContractDate extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CheckContractDate.class);

	public void destroy() {

		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		AjaxXmlBuilder builder = new AjaxXmlBuilder();
		try {
			String data_urlopu = request.getParameter("data_urlopu");
			String hr_ip = request.getParameter("hr_ip");
			HashMap<String, Object> dataFromHr = HrSystemIntegration
					.getUserDataByIpOrPesel(hr_ip, null);
			if (dataFromHr != null) {
				// A missing "DZ" makes sdf.format throw, and a value of another type fails this
				// cast; both end in the catch with no answer written.
				Date endDate = (Date) dataFromHr.get("DZ");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String end_date = sdf.format(endDate);
				// Equal dates count as a match, so a "DZ" of "2024-12-31" accepts a request for
				// "2024-12-31" but not one for "2025-01-01".
				if(end_date.compareTo(data_urlopu)>=0){
					builder.addItem("answer", "TRUE");
				}
				else{
					builder.addItem("answer", "FALSE");
				}
			} else {
				builder.addItem("answer", "FALSE");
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
