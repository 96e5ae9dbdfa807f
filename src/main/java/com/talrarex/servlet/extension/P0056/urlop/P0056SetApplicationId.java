/*
 * Issues the next leave-request identifier for an organisational unit over AJAX. doGet draws a
 * number from a database sequence named after the unit and returns "<unit>-<number>" as the XML
 * "answer", or sets HTTP 500 on any failure.
 */
package com.talrarex.servlet.extension.P0056.urlop;

import com.valdador.pwfl.database.sequence.SequenceUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056SetApplicationId extends HttpServlet {
	public static Logger log = Logger.getLogger(P0056SetApplicationId.class);

	public void destroy() {

		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		AjaxXmlBuilder builder = new AjaxXmlBuilder();
		try {
			String jednostka = request.getParameter("jednostka");
			DecimalFormat df = new DecimalFormat("0000");
			// The sequence name is "seq_idwnurl_" plus the unit with hyphens removed; a missing
			// "jednostka" throws here and leads to the 500 status.
			long number = SequenceUtils.nextValue("seq_idwnurl_".concat(jednostka.replace("-", "")));
			// The "0000" pattern pads to at least four digits without cutting longer ones: unit
			// "AB-12" with value 7 gives "AB-12-0007", with 12345 gives "AB-12-12345".
			String id_wniosku = jednostka.concat("-").concat(df.format(number));
			
			builder.addItem("answer", id_wniosku);
			response.setContentType("text/xml");
			out = response.getWriter();
			String sAjaxResponse = builder.toString();
			out.print(sAjaxResponse);
		} catch (Exception e) {
			log.error(e.getMessage() ,e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {

	}
}
