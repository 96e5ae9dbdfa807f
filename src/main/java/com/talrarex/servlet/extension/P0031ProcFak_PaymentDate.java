package com.talrarex.servlet.extension;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0031ProcFak_PaymentDate extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031ProcFak_PaymentDate.class);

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
			int warunekPlatnosci = 0;
			
			String val = request.getParameter("param");
			
			if( !val.equals("") ) {
				warunekPlatnosci = Integer.valueOf( val );
			}
				
			String dataFaktury = 
				request.getParameter("param1");
			
			if( !dataFaktury.equals("") ) {
				dataFaktury = dataFaktury.replace("/", "-");
				
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Calendar c1 = Calendar.getInstance(); // today
				
				c1.setTime(df.parse(dataFaktury));
				c1.add(Calendar.DAY_OF_MONTH, warunekPlatnosci); // Adding x days
				
				ajaxXmlBuilder.addItem("termplat", df.format(c1.getTime()));
			}
			String sAjaxResponse = ajaxXmlBuilder.toString();

			printWriter.print(sAjaxResponse);
			
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (printWriter != null){
				printWriter.close();
			}
		}
	}
}
