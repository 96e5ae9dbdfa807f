/*
 * Checks over AJAX whether an invoice duplicates one in another process. It looks for index rows
 * with the same issue date, invoice number, supplier number and document type, and answers FALSE
 * when such a row exists and TRUE otherwise.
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

public class P0056CheckDuplicate extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CheckDuplicate.class);

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter printWriter = null;
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();

		String nr_dostawcy = request.getParameter("nr_dostawcy");
		String nr_faktury = request.getParameter("nr_faktury");
		String data_faktury = request.getParameter("data_faktury");
		String rodzaj_faktury = request.getParameter("rodzaj_faktury");
		String processId = request.getParameter("processId");
		try {
			// Rows whose status is one of the three listed in NOT IN are ignored, so invoices
			// still in registration, in correction or cancelled never block. The current process
			// is left out through processid.
			String query = "select pm_idx_proces_obiegu_faktur.processid, id_dokumentu, status_faktury, state from pm_idx_proces_obiegu_faktur LEFT JOIN processes ON pm_idx_proces_obiegu_faktur.processid = processes.id " +
					"WHERE data_wystawienia_faktury='@data_wystawienia@' AND nr_faktury='@nr_faktury@' AND nr_dostawcy='@nr_kontrahenta@' AND rodzaj_dokumentu='@rodzaj_faktury@' AND processid!='@processId@'" +
					" AND status_faktury NOT IN ('Rejestracja faktury','Poprawa faktury','Faktura anulowana')";
			
			// apostrofy podwojone, aby parametry nie wychodzily poza literal SQL
			query = query.replace("@processId@", processId.replace("'", "''")).replace("@nr_kontrahenta@", nr_dostawcy.replace("'", "''")).replace("@nr_faktury@", nr_faktury.replace("'", "''"));
			// Each value has its apostrophes doubled before it replaces its placeholder, so a'b
			// becomes 'a''b' inside the SQL literal. A missing parameter makes replace throw, and
			// control goes to the catch.
			query = query.replace("@data_wystawienia@", data_faktury.replace("'", "''")).replace("@rodzaj_faktury@", rodzaj_faktury.replace("'", "''"));
			List<HashMap<String, String>> listOfRows = P0056Tools.executeInternalQuery(query);
			boolean toBlock = false;
			// A single row is enough to block. A null list counts as no duplicate.
			if (listOfRows != null && listOfRows.size() > 0) {
				toBlock = true;
			}

			if (toBlock) {
				ajaxXmlBuilder.addItem("answer", "FALSE");
			} else {
				ajaxXmlBuilder.addItem("answer", "TRUE");
			}
			response.setContentType("text/xml");
			printWriter = response.getWriter();
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);
		}
		catch (Exception e)
		{
			// Failures are only logged. Because the writer is used inside the try, no XML is sent
			// in that case.
			log.error(e.getMessage(),e);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {
	}

}
