/*
 * Builds a binder number prefix from an invoice identifier. It returns the prefix as an XML item
 * whose name comes from the dest parameter, so the caller chooses where the value lands.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class P0056SetBinderNumber extends HttpServlet {
	public static Logger log = Logger.getLogger(P0056SetBinderNumber.class);

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		try {
			String invoiceId = request.getParameter("param");
			String destination = request.getParameter("dest");
			String binderNumber = "SEG/";
			// A ten-character id gives SEG/, its first three characters, a slash, the next two
			// characters and a slash, so ABC12XXXXX gives SEG/ABC/12/. An eight-character id that
			// starts with E gives SEG/E/ plus its second and third characters, so E12XXXXX gives
			// SEG/E/12/.
			if (invoiceId.length() == 10) {
				binderNumber = binderNumber + invoiceId.substring(0, 3) + "/" + invoiceId.substring(3, 5) + "/";
			} else if (invoiceId.length() == 8 && invoiceId.startsWith("E")) {
				binderNumber = binderNumber + invoiceId.substring(0, 1) + "/" + invoiceId.substring(1, 3) + "/";
			} else {
				// Any other length yields an empty value, not an error.
				binderNumber = "";
			}
			binderNumber = StringEscapeUtils.escapeXml(binderNumber);
			ajaxXmlBuilder.addItem(destination, binderNumber);

			//	schemat XML
			response.setContentType("text/xml");
			out = response.getWriter();
			String sAjaxResponse = ajaxXmlBuilder.toString();
			out.print(sAjaxResponse);
		} catch (Exception e) {
			// Any exception is only logged, and no XML is written.
			log.error(e.getMessage(), e);
		}
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {
	}
}
