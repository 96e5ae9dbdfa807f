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

public class P0031GetCurrencyRateFromIFS extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031GetCurrencyRateFromIFS.class);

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
	
	@SuppressWarnings({ "unchecked", "unchecked" })
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		AjaxXmlBuilder ajaxXmlBuilder = null;
		PrintWriter printWriter = null;
		
		try {
			
			ajaxXmlBuilder = new AjaxXmlBuilder();
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			printWriter = response.getWriter();
			
			//parametry
			String waluta = request.getParameter("waluta");
			String dataKursu = request.getParameter("data");
			String spolka = request.getParameter("spolka");

			String kurs = P00031Util.getCurrencyRateFromIfs(dataKursu, waluta, spolka);

			log.debug("Pobranie kursu z IFS: waluta=".concat(String.valueOf(waluta))
					.concat(", data=").concat(String.valueOf(dataKursu))
					.concat(", spolka=").concat(String.valueOf(spolka))
					.concat(", kurs=").concat(String.valueOf(kurs)));
			
			ajaxXmlBuilder.addItem("answer", String.valueOf(kurs));

			String sAjaxResponse = ajaxXmlBuilder.toString();

			printWriter.print(sAjaxResponse);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (printWriter != null){
				printWriter.close();
			}
		}
	}
}
