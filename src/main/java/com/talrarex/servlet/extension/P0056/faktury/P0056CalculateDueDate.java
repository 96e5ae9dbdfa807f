/*
 * Computes an invoice's payment due date for an AJAX field. The invoice date is parsed as
 * yyyy-MM-dd and moved forward by the number of days that P0056Tools derives from the payment-term
 * code. The due date is then written back in the same format as an XML item addressed to dest.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.P0056Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

/**
 *
 *         Serwlet wykorzystywany do obliczania daty płatności na podstawie
 *         kodu warunku płatności i daty wystawienia faktury.
 */

public class P0056CalculateDueDate extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CalculateDueDate.class);

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter printWriter = null;
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		String invoiceDate = request.getParameter("param");
		String paymentTerm = request.getParameter("param1");
		String destination = request.getParameter("dest");
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// With lenient parsing off, impossible values such as month 13 or the 30th day of
			// February are rejected instead of being rolled over, and control goes to the
			// ParseException branch.
			sdf.setLenient(false);
			Date dInvoiceDate = sdf.parse(invoiceDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(dInvoiceDate);
			int daysToAdd = P0056Tools.convertPaymentCodeIntoNumberOfDays(paymentTerm);
			// Calendar.add carries over month and year ends, so adding 30 days near the end of a
			// month lands in a later month.
			cal.add(Calendar.DATE, daysToAdd);
			Date dueDate = cal.getTime();
			ajaxXmlBuilder.addItem(destination, sdf.format(dueDate));
		}
		catch (ParseException e) {
			log.debug("Wartość "+invoiceDate+" nie jest poprawną datą.");
			// An unparsable date clears the target field with an empty item. Any other failure,
			// including one from the payment-code conversion, is only logged, and the response
			// then carries no item.
			ajaxXmlBuilder.addItem(destination, "");
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		try {
			response.setContentType("text/xml");
			printWriter = response.getWriter();
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {
	}

}
