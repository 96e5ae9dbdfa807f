package com.talrarex.servlet.extension;

import com.talrarex.util.extension.P0031.P00031Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

/**
 * Converts gross, net and VAT amounts to PLN using a rate supplied by the caller, and returns them
 * as AJAX XML. No database is used. The four parameters are normalised from decimal comma to point
 * and parsed. Each amount is multiplied by the rate, and the results are rounded to two places.
 * Failures are only logged, so the client receives an empty body rather than an error status.
 */
public class P0031ProcFak_UpdatePlnAmount extends HttpServlet {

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

		log.trace("************************* P0031ProcFak_UpdatePlnAmount() ********************");
		AjaxXmlBuilder ajaxXmlBuilder = null; 
		PrintWriter printWriter = null;
		try {	
			ajaxXmlBuilder = new AjaxXmlBuilder();
			response.setContentType("text/xml"); 
			response.setCharacterEncoding("UTF-8");
			printWriter = response.getWriter();
			
			// param is the rate and param1 to param3 are gross, net and VAT. A missing parameter
			// throws here and falls to the outer catch.
			String sKurs = request.getParameter("param").toString();
			sKurs = sKurs.replace(",", ".");
			String sKwbrutto = request.getParameter("param1").toString();
			sKwbrutto = sKwbrutto.replace(",", ".");
			String sKwnetto = request.getParameter("param2").toString();
			sKwnetto = sKwnetto.replace(",", ".");
			String sKwvat = request.getParameter("param3").toString();
			sKwvat = sKwvat.replace(",", ".");
			
			// These defaults are overwritten before use, because a parse failure returns early.
			Double kurs = 0.0;
			Double kwbrutto = 0.0;;
			Double kwnetto = 0.0;
			Double kwvat = 0.0;
			
			try {
				kurs 	 = Double.valueOf(sKurs).doubleValue();
				kwbrutto = Double.valueOf(sKwbrutto).doubleValue();;
				kwnetto  = Double.valueOf(sKwnetto).doubleValue();;
				kwvat	 = Double.valueOf(sKwvat).doubleValue();;
			}catch(Exception e){
				log.error(e.getMessage(), e);
				// Returning here sends an empty 200 response; finally still closes the writer.
				return;
			}
			
			// With a rate of "4,25" and a gross amount of "123", the gross PLN value is 4.25 × 123
			// = 522.75.
			Double kwbruttoPLN = P00031Util.multiply(kurs, kwbrutto);
			Double kwnettoPLN  = P00031Util.multiply(kurs, kwnetto);
			Double kwvatPLN    = P00031Util.multiply(kurs, kwvat);
			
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
			
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);

		}catch (Exception e) {
			// No error status is sent, so the client sees whatever was written, possibly nothing.
			log.error(e.getMessage(), e);
		}finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
}
