/*
 * Returns the same PLN conversion as P0031ProcFak_UpdateExchange, extended with the company's VAT
 * number, as one AJAX XML response. It reuses that servlet's getAjaxXmlBuilder on a shared IFS
 * connection. It then reads a stored SQL template and fills in the company abbreviation from
 * param2. It runs the query on the same connection and adds the VAT_NO of the first row. Failures
 * are logged and become a 500 response, and the connection is closed in finally.
 */
package com.talrarex.servlet.extension;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0031ProcFak_UpdateExchangeAndVatCode extends HttpServlet {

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
		
		log.trace("************************* P0031ProcFak_UpdateExchangeAndVatCode() ********************");
		AjaxXmlBuilder ajaxXmlBuilder = null; 
		PrintWriter printWriter = null;
		Connection connection = null;
		String query = "";
		// The list starts empty, so an unmatched company keeps nipOdb as an empty string.
		List<Map<String, String>> results = new ArrayList<Map<String, String>>(); 
		String nipOdb = "";
		
		try {			
			// A fresh instance is created only to call its conversion method; no servlet lifecycle
			// runs on it.
			P0031ProcFak_UpdateExchange ob = new P0031ProcFak_UpdateExchange();
			
			/**
			 **************************************************************************************  
			 * tworzymy obiekt XML dla przeliczenia waluty na PLN, co wykonujemy w klasie 
			 * P0031ProcFak_UpdateExchange
			 **************************************************************************************
			 */
			
			connection = IntegrationIFS.getConnection();
			printWriter = response.getWriter();
			// The conversion must run first, because its builder receives the nipodb item below.
			ajaxXmlBuilder = ob.getAjaxXmlBuilder(request, response, connection); 
				
			/**
			 **************************************************************************************  
			 * pobieramy z bazy NIP (VAT_NO), pobranie nastepuje na podstawie skrotu dla spolki
			 **************************************************************************************
			 */
			query = P00031Util.getQueryFromDB("zlom_fak", "Servlet, nip po spolce");
			String spolka = request.getParameter("param2");
			// apostrofy podwajamy, aby wartosc nie mogla zmienic zapytania
			if (spolka != null) {
				spolka = spolka.replace("'", "''");
			}
			
			String wyraz1 = "@spolka@";
			query = query.replace(wyraz1, spolka); 
			log.debug("Query:" + query);
			results =  IntegrationIFS.executeQuery(connection,query);
			if(results.size() > 0) {
				// Only the first row is used when the company yields several.
				nipOdb = results.get(0).get("VAT_NO").toString();	
			}
			ajaxXmlBuilder.addItem("nipodb", nipOdb);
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
}
