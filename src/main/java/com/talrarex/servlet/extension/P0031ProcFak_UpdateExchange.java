/*
 * Converts invoice gross, net and VAT amounts from a foreign currency to PLN and returns them as
 * an AJAX XML response. doPost opens an IFS database connection and delegates to
 * getAjaxXmlBuilder. That method looks up the exchange rate for the given date, currency and
 * company, multiplies each amount by it and rounds the results. getAjaxXmlBuilder is
 * package-visible so that other servlets in this package can reuse the same conversion. Any
 * failure is logged and becomes a 500 response, and the connection is closed in finally.
 */
package com.talrarex.servlet.extension;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0031ProcFak_UpdateExchange extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031ProcFak_UpdatePlnAmount.class);

	public void destroy() {
		super.destroy(); 
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		log.trace("************************* P0031ProcFak_UpdateExchange() ********************");
		AjaxXmlBuilder ajaxXmlBuilder = null; 
		PrintWriter printWriter = null;
		Connection connection = null;
		
		try {
			// The connection is opened up front and passed to getAjaxXmlBuilder; finally releases
			// it whether or not the conversion succeeds.
			connection = IntegrationIFS.getConnection();

			printWriter = response.getWriter();

			// Exceptions from the conversion arrive here wrapped in a RuntimeException and are
			// handled by the catch below.
			ajaxXmlBuilder = getAjaxXmlBuilder(request, response, connection);

			String sAjaxResponse = ajaxXmlBuilder.toString();

			printWriter.print(sAjaxResponse);

		}catch (Exception e) {
			log.error(e.getMessage(), e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}finally {
			IntegrationIFS.disconnect(connection);
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
	/**
	 * metoda zwracajaca obiekt glownego xmla do serwletu
	 * 
	 * @param request
	 * @param response
	 * @param connection
	 * @return
	 */
	AjaxXmlBuilder getAjaxXmlBuilder(HttpServletRequest request,HttpServletResponse response,Connection connection) {
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		try {	
			response.setContentType("text/xml"); 
			response.setCharacterEncoding("UTF-8"); 
			//pobranie kursu wymiany
			String dataKursu = request.getParameter("param");
			String waluta =  request.getParameter("param1");
			String spolka =  request.getParameter("param2");
			String kurs = P00031Util.getCurrencyRateFromIfs(dataKursu, waluta, spolka);
						    
			// The rate is returned exactly as IFS delivered it, before it is parsed as a number.
			ajaxXmlBuilder.addItem("kurs", kurs);
			Double dKurs = Double.valueOf(kurs).doubleValue();
								
			// Amounts may use a decimal comma, so "1234,56" becomes 1234.56 before parsing. A
			// missing param3 to param5 throws and ends in the 500 path.
			Double kwbrutto = Double.valueOf((request.getParameter("param3")).replace(",", "."));
			Double kwnetto = Double.valueOf((request.getParameter("param4")).replace(",", "."));
			Double kwvat =  Double.valueOf((request.getParameter("param5")).replace(",", ".")); 
			
			// With a rate of 4.3 and a net amount of "100,50", the net PLN value is 100.50 × 4.3 =
			// 432.15.
			Double kwnettoPLN = P00031Util.multiply(dKurs, kwnetto); 
			Double kwvatPLN = P00031Util.multiply(dKurs, kwvat);
			Double kwbruttoPLN = P00031Util.multiply(dKurs, kwbrutto);
			
			/**
			 ***************************************************************************************  
			 * zaokraglamy do dwoch miejsc po przecinku
			 ***************************************************************************************
			 */  
			kwbruttoPLN = P00031Util.Round(kwbruttoPLN, 2);
			kwnettoPLN = P00031Util.Round(kwnettoPLN, 2);
			kwvatPLN = P00031Util.Round(kwvatPLN, 2);
									
			ajaxXmlBuilder.addItem("kwbruttopln", kwbruttoPLN.toString());
			ajaxXmlBuilder.addItem("kwnettopln", kwnettoPLN.toString());
			ajaxXmlBuilder.addItem("kwotavatpln", kwvatPLN.toString());
			
		}catch (SQLException e) {           
			log.error(e.getMessage(), e);
			// Wrapping the exception lets callers handle one unchecked type without declaring
			// checked exceptions.
			throw new RuntimeException(e.getMessage(), e);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
		return ajaxXmlBuilder;
	}
}
