/*
 * Fills three AJAX fields at once from one invoice. The due date comes from the invoice date and
 * the payment-term code, and the PLN amount uses the rate that P0056Tools.getCurrencyRateFromNbp
 * returns for the currency and the invoice date. The field ids arrive in dest separated by
 * semicolons, in the order due date, amount, rate. The date step runs first, so its item is kept
 * even when the conversion fails.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.P0056Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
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
 *         kodu warunku płatności i daty wystawienia faktury oraz do
 *         przeliczania kwoty na PLN według kursu NBP.
 */

public class P0056CalculateDueDateAndAmountInPln extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CalculateDueDateAndAmountInPln.class);

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter printWriter = null;
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		String invoiceDate = null;
		try {
			invoiceDate = request.getParameter("param");
			String paymentTerm = request.getParameter("param1");
			String amount = request.getParameter("param2").replace(" ", "").replace(",", ".");
			String rate = request.getParameter("param3").replace(" ", "").replace(",", ".");
			String currency = request.getParameter("param4");
			// For example, dest "a;b;c" sends the due date to a, the PLN amount to b and the rate
			// to c.
			String[] destination = request.getParameter("dest").split(";");
			
			DecimalFormat df = new DecimalFormat("0.00");
			DecimalFormat df4 = new DecimalFormat("0.0000");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setLenient(false);
			Date dInvoiceDate = sdf.parse(invoiceDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(dInvoiceDate);
			int daysToAdd = P0056Tools.convertPaymentCodeIntoNumberOfDays(paymentTerm);
			cal.add(Calendar.DATE, daysToAdd);
			Date dueDate = cal.getTime();
			ajaxXmlBuilder.addItem(destination[0], sdf.format(dueDate));
			
			try
			{
				// The nested try isolates the conversion. A failed rate lookup or a non-numeric
				// amount drops only the amount and rate items.
				Double dKurs = P0056Tools.getCurrencyRateFromNbp(currency,invoiceDate);
				Double dKwota = Double.valueOf(amount);
				
				// This uses the same integer rounding as the single-amount servlet: the amount in
				// hundredths is multiplied by the rate in ten-thousandths and the product is
				// rounded back to two decimals.
				Long lResult = Math.round(dKwota*100)*Math.round(dKurs*10000);
				Double dResult = (Math.round(lResult / 10000.0)) / 100.0;
				
				ajaxXmlBuilder.addItem(destination[1], df.format(dResult).replace(".", ","));
				// The rate is shown with four decimals and a comma separator, which matches the
				// precision used in the multiplication.
				ajaxXmlBuilder.addItem(destination[2], df4.format(dKurs).replace(".", ","));
			}
			catch (Exception e)
			{
				log.debug("Nie wszystkie wartości są liczbami. Kwota nie zostanie przeliczona.");
			}
		}
		catch (ParseException e) {
			// Unlike the due-date-only servlet, an unparsable date adds no empty item here, so the
			// XML response has no items.
			log.debug("Wartość "+invoiceDate+" nie jest poprawną datą.");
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
