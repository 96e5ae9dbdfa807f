/*
 * Answers an AJAX check of whether a new leave period for one person overlaps another leave
 * request in one of six listed statuses. doGet substitutes the escaped request parameters into
 * placeholders of a SELECT on pm_idx_wniosek_urlopowy and runs it on a connection from
 * InternalDataBase. It answers "FALSE" if any row comes back and "TRUE" otherwise. The connection
 * is released in the finally block whether or not the query succeeds; errors are logged and leave
 * the body empty.
 */
package com.talrarex.servlet.extension.P0056.urlop;

import com.talrarex.CUF.util.extension.InternalDataBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056CheckHolidayDates extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CheckHolidayDates.class);

	public void destroy() {

		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		AjaxXmlBuilder builder = new AjaxXmlBuilder();
		Connection conn = null;

		try {
			conn = InternalDataBase.connect();
			String data_urlopu_od = request.getParameter("data_urlopu_od");
			String data_urlopu_do = request.getParameter("data_urlopu_do");
			String hr_ip = request.getParameter("hr_ip");
			String processId = request.getParameter("processId");
			
			// The three OR branches cover each overlap: a stored period containing the new start,
			// containing the new end, or lying inside the new range. For a request from 2024-05-10
			// to 2024-05-12, a stored 2024-05-11 to 2024-05-20 matches the second branch. The
			// processId condition leaves out rows of the passed process.
			String query = "SELECT * FROM pm_idx_wniosek_urlopowy WHERE wnioskujacy_hr_ip='@hr_ip@' AND " +
							"status_wniosku IN ('0 - Składanie wniosku','1 - Oczekiwanie na opinię zastępcy'," +
							"'2 - Oczekiwanie na akceptację','4 - Oczekiwanie na weryfikację działu HR'," +
							"'10 - Wniosek zweryfikowany przez dział HR','11 - Wniosek wprowadzony w systemie kadrowym') AND " +
							"((data_nieobecnosci_od<='@data_od@' AND data_nieobecnosci_do>='@data_od@') OR " +
							"(data_nieobecnosci_od<='@data_do@' AND data_nieobecnosci_do>='@data_do@') OR " +
							"(data_nieobecnosci_od>='@data_od@' AND data_nieobecnosci_do<='@data_do@')) AND " +
							"processId!='@processId@'";
			
			// Each value goes through escapeSql before substitution; a missing parameter makes
			// escapeSql throw, which skips the query and the answer.
			query = query.replace("@data_od@", escapeSql(data_urlopu_od)).replace("@data_do@", escapeSql(data_urlopu_do)).replace("@hr_ip@", escapeSql(hr_ip));
			query = query.replace("@processId@", escapeSql(processId));

			List<HashMap<String, String>> results = InternalDataBase
					.executeQuery(conn, query);

			// Rows mean a clash, so the answer is inverted: any match gives FALSE, while no rows
			// or a null result give TRUE.
			if (results!=null && results.size()>0) {
				builder.addItem("answer", "FALSE");
			} else {
				builder.addItem("answer", "TRUE");
			}

			response.setContentType("text/xml");
			out = response.getWriter();
			String sAjaxResponse = builder.toString();
			out.print(sAjaxResponse);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// conn stays null if connect failed, so only an opened connection reaches distconnect;
			// an error while closing is logged and swallowed.
			if (conn != null) {
				try {
					InternalDataBase.distconnect(conn);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value.replace("'", "''");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {

	}
}
