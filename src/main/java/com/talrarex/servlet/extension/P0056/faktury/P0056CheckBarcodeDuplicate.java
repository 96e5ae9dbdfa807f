/*
 * Answers an AJAX check on whether a document id is already used by another invoice process. It
 * queries the invoice index table, leaving out the current process, and returns answer FALSE when
 * any row matches and TRUE when none does.
 */
package com.talrarex.servlet.extension.P0056.faktury;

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

public class P0056CheckBarcodeDuplicate extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CheckBarcodeDuplicate.class);
	
	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter printWriter = null;
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();

		String id_dokumentu = request.getParameter("id_dokumentu");
		String processId = request.getParameter("processId");
		
		try {
			// The LEFT JOIN keeps index rows even when no matching processes row exists, and only
			// the number of returned rows affects the answer. Apostrophes in both values are
			// doubled, so a'b ends up as 'a''b' inside the literal.
			String query = "select pm_idx_proces_obiegu_faktur.processid, id_dokumentu, status_faktury, state from pm_idx_proces_obiegu_faktur LEFT JOIN processes ON pm_idx_proces_obiegu_faktur.processid = processes.id " +
					"WHERE id_dokumentu='@id_dokumentu@' AND processid!='@processId@'";

			// apostrofy podwojone, aby parametry nie wychodzily poza literal SQL
			query = query.replace("@processId@", processId.replace("'", "''")).replace("@id_dokumentu@", id_dokumentu.replace("'", "''"));
			
			List<HashMap<String, String>> listOfRows = P0056Tools.executeInternalQuery(query);
			boolean toBlock = false;
			// A null list is treated like an empty one and gives TRUE.
			if (listOfRows != null && listOfRows.size() > 0) {
				toBlock = true;
			}

			if (toBlock) {
				ajaxXmlBuilder.addItem("answer", "FALSE");
			} else {
				ajaxXmlBuilder.addItem("answer", "TRUE");
			}
			// The response is written inside the try. When the query, a missing parameter or the
			// writer throws, the error is only logged and no XML body is produced.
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
	

	
	

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {
	}

}
