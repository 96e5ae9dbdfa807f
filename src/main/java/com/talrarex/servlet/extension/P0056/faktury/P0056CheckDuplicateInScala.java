/*
 * Checks over AJAX whether a supplier's invoice is already known, first to IScalaSystemIntegration
 * and then to invoice processes still waiting for posting confirmation. The answer is FALSE for
 * the first case, FALSE_BUFOR for the second and TRUE when neither check finds it, so callers can
 * tell the two duplicate sources apart.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056CheckDuplicateInScala extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CheckDuplicateInScala.class);
	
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
		String nr_dostawcy = request.getParameter("nr_dostawcy");
		String nr_faktury = request.getParameter("nr_faktury");
		try
		{
			// The third argument is passed as an empty string. The if unboxes the result, so a
			// null result throws and ends in the catch with no response written.
			Boolean documentExist = IScalaSystemIntegration.checkIfDocumentExistInIScala(nr_dostawcy,nr_faktury,"");

			if(documentExist) 
			{
				ajaxXmlBuilder.addItem("answer","FALSE");
			}
			else
			{
				// The buffer query runs only when the first check finds nothing.
				documentExist = checkIfExistInBuffor(nr_dostawcy,nr_faktury);
				if(documentExist)
				{
					ajaxXmlBuilder.addItem("answer","FALSE_BUFOR");
				}
				else
				{
					ajaxXmlBuilder.addItem("answer","TRUE");
				}
			}
			
			response.setContentType("text/xml");
			printWriter = response.getWriter();
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}
	}
	
	private Boolean checkIfExistInBuffor(String nr_dostawcy, String nr_faktury) 
	{
		boolean exist = false;
		// Matches on nr_faktury_iscala rather than nr_faktury, and only rows in the
		// waiting-for-posting-confirmation status. Apostrophes in both values are doubled before
		// substitution.
		String query = "select processid, id_dokumentu, status_faktury from pm_idx_proces_obiegu_faktur " +
				"WHERE nr_faktury_iscala='@nr_faktury@' AND nr_dostawcy='@nr_kontrahenta@'" +
				" AND status_faktury = 'Oczekiwanie na potwierdzenie księgowania'";
		
		// apostrofy podwojone, aby parametry nie wychodzily poza literal SQL
		query = query.replace("@nr_kontrahenta@", nr_dostawcy.replace("'", "''")).replace("@nr_faktury@", nr_faktury.replace("'", "''"));
		List<HashMap<String, String>> listOfRows = P0056Tools.executeInternalQuery(query);
		if (listOfRows != null && listOfRows.size() > 0) 
		{
			exist = true;
		}
		return exist;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doGet(request, response);
	}

	public void init() throws ServletException {
	}

}
