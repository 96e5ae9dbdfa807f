/*
 * Looks up a person by PESEL over AJAX and fills eight form fields with the result. doGet passes
 * "param" to P0056Tools.getUserFromHrSystem and maps the returned entries by key onto the field
 * names listed in "dest", separated by ";". The first target holds an error message; the other
 * seven hold name, HR IP, email, the superior's HR IP, data and login, and the unit. Failures are
 * logged and answered with HTTP 500 while the response can still be changed.
 */
package com.talrarex.servlet.extension.P0056.urlop;

import com.talrarex.util.extension.P0056.P0056Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

/**
 * P0056
 *
 */
public class P0056GetUserByPesel extends HttpServlet {
	
	public static Logger log = Logger.getLogger(P0056GetUserByPesel.class);
	
	@Override
	public void destroy() {		
		super.destroy();
	}
	
	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response){
		PrintWriter out = null;
		AjaxXmlBuilder builder = new AjaxXmlBuilder();
		try{
			String pesel = request.getParameter("param");
			
			// dest must name at least eight fields; fewer make the indexing below throw, which
			// leads to the 500 path.
			String[] destination = request.getParameter("dest").split(";");
			
			HashMap<String, String> userData = P0056Tools.getUserFromHrSystem(pesel);
			
			// A null or empty map counts as an invalid PESEL: the message goes to the first field
			// and the other seven are set to empty strings.
			if(userData==null || userData.size()==0){
				builder.addItem(destination[0], "Podano błędny PESEL");
				builder.addItem(destination[1], "");
				builder.addItem(destination[2], "");
				builder.addItem(destination[3], "");
				builder.addItem(destination[4], "");
				builder.addItem(destination[5], "");
				builder.addItem(destination[6], "");
				builder.addItem(destination[7], "");
			}
			else{
				// On success the message field is cleared; a key absent from the map gives null
				// for its field.
				builder.addItem(destination[0], "");
				builder.addItem(destination[1], userData.get("Imię i nazwisko"));
				builder.addItem(destination[2], userData.get("HR IP"));
				builder.addItem(destination[3], userData.get("Email"));
				builder.addItem(destination[4], userData.get("Przełożony - HR IP"));
				builder.addItem(destination[5], userData.get("Przełożony - Dane"));
				builder.addItem(destination[6], userData.get("Przełożony - Login"));
				builder.addItem(destination[7], userData.get("Jednostka"));
			}
			
			response.setContentType("text/xml");
			out = response.getWriter();
			String sAjaxResponse = builder.toString();
			out.print(sAjaxResponse);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// sendError is only allowed before the response is committed, so once output has been
			// flushed the error is just logged.
			if (!response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException ioe) {
					log.error(ioe.getMessage(), ioe);
				}
			}
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response)throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	public void init() throws ServletException {
		
	}
}
