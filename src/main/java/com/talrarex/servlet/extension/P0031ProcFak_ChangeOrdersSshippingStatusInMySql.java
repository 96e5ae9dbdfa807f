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

import org.apache.log4j.Logger;

public class P0031ProcFak_ChangeOrdersSshippingStatusInMySql extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031ProcFak_ChangeOrdersSshippingStatusInMySql.class);

	/**
	 * The doGet method of the servlet. </br>
	 * 
	 * This method is called when a postform has its tag value method equals to
	 * get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	@SuppressWarnings({ "unchecked", "unchecked" })
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
	
	public void destroy() {
		super.destroy();
	}

	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}
	
	@SuppressWarnings({ "unchecked", "unchecked" })
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		PrintWriter printWriter = null;
		Connection mySqlCon = null;
		
		try {
			
			// Pobranie połączenia do MySql
			mySqlCon = IntegrationIFS.getConnectionMySql();
			
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			printWriter = response.getWriter();
			
			//parametry
			String processId = request.getParameter("ProcessId");
			String nrFullOrdersLine = request.getParameter("nrFullOrdersLine");
			
			log.debug("Ustawienie statusy 1 dla zamowienia spedycyjnego: "+processId);
			
			String clearProcessOrder = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- mysql UPDATE3");
			clearProcessOrder = clearProcessOrder.replace("@processId@", escapeSql(processId));
			clearProcessOrder = clearProcessOrder.replace("@nrFullOrdersLine@", escapeSql(nrFullOrdersLine));
			
			IntegrationIFS.executeQuery(mySqlCon, clearProcessOrder);
			
			log.debug("Poprawnie wykonano zapytanie: "+clearProcessOrder);
			
			printWriter.print("OK");
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if ( printWriter != null) {
				printWriter.close();
			}
			
			// zamknięcie połączenia do MySql
			try {
				if( mySqlCon != null ) {
					mySqlCon.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
