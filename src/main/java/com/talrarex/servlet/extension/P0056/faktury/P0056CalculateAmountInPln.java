/*
 * Converts a foreign-currency amount to PLN for an AJAX field. It reads the amount and the rate
 * from the request, multiplies them as scaled integers, rounds the result to two decimals and
 * returns it as an AjaxXmlBuilder XML item addressed to the first id in dest.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056CalculateAmountInPln extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CalculateAmountInPln.class);
	
	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() 
	{
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	{
		PrintWriter printWriter = null;
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		String[] destination = request.getParameter("dest").split(";");
		try
		{
			// Spaces are removed and a comma becomes a dot, so input typed as "1 234,56" parses as
			// 1234.56.
			String kwota_w_walucie = request.getParameter("param").replace(" ", "").replace(",", ".");
			String kurs = request.getParameter("param1").replace(" ", "").replace(",", ".");
			log.debug("Kwota w walucie: "+kwota_w_walucie+", kurs: "+kurs);
			DecimalFormat df = new DecimalFormat("0.00");
			Double dKwota = Double.valueOf(kwota_w_walucie);
			Double dKurs = Double.valueOf(kurs);
			
			// The amount is taken in hundredths and the rate in ten-thousandths, both as exact
			// longs. For an amount of 1234.56 and a rate of 4.1234, 123456 * 41234 = 5090584704.
			// Dividing by 10000.0 gives 509058.4704, which rounds to 509058 and then divides to
			// 5090.58, shown as "5090,58".
			Long lResult = Math.round(dKwota*100)*Math.round(dKurs*10000);
			Double dResult = (Math.round(lResult / 10000.0)) / 100.0;
			
			ajaxXmlBuilder.addItem(destination[0], df.format(dResult).replace(".", ","));
		} 
		catch (NumberFormatException e)
		{
			log.debug("Nie wszystkie wartości są liczbami. Kwota nie zostanie przeliczona.");
			// A non-numeric amount or rate sends an empty item, which clears the target field. Any
			// other exception is only logged, and the response then carries no item.
			ajaxXmlBuilder.addItem(destination[0], "");
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}
		

		try
		{
			response.setContentType("text/xml");
			printWriter = response.getWriter();
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);
		} 
		catch (IOException e)
		{
			log.error(e.getMessage(),e);
		}		
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {
	}

}
