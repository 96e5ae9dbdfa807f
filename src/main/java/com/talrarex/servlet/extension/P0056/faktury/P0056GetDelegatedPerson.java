/*
 * Tells an AJAX caller whose name to act under in a task. That name is the person
 * P0056Tools.PobierzOsobeZastepowanaWZadaniu returns for the login and activity, or the login
 * itself when the call returns an empty string. The name goes back as an XML item named message.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.P0056Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056GetDelegatedPerson extends HttpServlet {
	public static Logger log = Logger.getLogger(P0056GetDelegatedPerson.class);

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is handled exactly like POST, so both verbs share one code path.
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = null;
		
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();

		String login = request.getParameter("login");
		String activityId = request.getParameter("activityid");
		
		String zastepca = P0056Tools.PobierzOsobeZastepowanaWZadaniu(login, activityId);
		
		// compareTo is called on the result, so the lookup has to return a string and not null.
		if (zastepca.compareTo("") == 0) {
			ajaxXmlBuilder.addItem("message", login);
		} else {
			ajaxXmlBuilder.addItem("message", zastepca);
		}
		
		//	schemat XML
		response.setContentType("text/xml");
		out = response.getWriter();
		String sAjaxResponse = ajaxXmlBuilder.toString();
		out.print(sAjaxResponse);
	}
}
