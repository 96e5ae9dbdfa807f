package com.talrarex.servlet.extension.P0031.archRejPudel;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

/**
 * Funkcja pobierająca z bazy daty przyjęcia dokumentów podlegających
 * archiwizacji z listy w formularzu przygotowana dla rejestru
 * korespondencji
 */
public class P0031UpdateDates extends HttpServlet {

	public static Logger log = Logger.getLogger(P0031UpdateDates.class);

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 *
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out =null;
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();

		Connection conn_dm2 = null;
		PreparedStatement stat_dm2 = null;

       	try {
       		String rodzajDokumentow = request.getParameter("param");
       		String poczatkowyBarcode = request.getParameter("param1");
       		String koncowyBarcode = request.getParameter("param2");

       		// Empty parameters return empty dates with the barcodes echoed back. A missing
       		// parameter is null, throws here and ends in the outer catch without any XML being
       		// sent.
       		if(rodzajDokumentow.equals("") || poczatkowyBarcode.equals("") || koncowyBarcode.equals("")){
       			ajaxXmlBuilder.addItem("od_daty", "");
				ajaxXmlBuilder.addItem("do_daty", "");
				ajaxXmlBuilder.addItem("poczatkowy_nr_barcode", poczatkowyBarcode);
				ajaxXmlBuilder.addItem("koncowy_nr_barcode", koncowyBarcode);
       		}else{
		       	String query = "";

				InitialContext cxt = new InitialContext();

				DataSource ds = (DataSource)cxt.lookup("java:comp/env/PlusWorkflowResource");

				conn_dm2 = ds.getConnection();

				// An unrecognised document type leaves the query empty. Preparing it fails and no
				// response is written.
				if(rodzajDokumentow.equals("Faktury")){
					query = "SELECT DISTINCT datwplywu as daty, kodkreskowy as kody FROM pm_idx_zlom_fak" +
						" WHERE kodkreskowy IN (?,?)";
				}else if(rodzajDokumentow.equals("Korespondencja wychodz\u0105ca")){
					query = "SELECT DISTINCT data_rejestracji as daty, id_poczty as kody FROM pm_idx_poczta_wy" +
							" WHERE id_poczty IN (?,?)";
				}else if(rodzajDokumentow.equals("Korespondencja przychodz\u0105ca")){
					// Incoming correspondence counts only when it is marked
					// podlegaarchiwizacji='Tak'.
					query = "SELECT DISTINCT datarejestracji as daty, idpoczty as kody FROM pm_idx_poczta_wch" +
						" WHERE idpoczty IN (?,?) AND podlegaarchiwizacji='Tak'";
				}

				log.debug("Query: " + query);

				stat_dm2 = conn_dm2.prepareStatement(query);
				stat_dm2.setString(1, poczatkowyBarcode);
				stat_dm2.setString(2, koncowyBarcode);

				ResultSet rs_dm2 = stat_dm2.executeQuery();
				log.debug("Query executed.");

				// The IN (?,?) lookup should return at most two rows, one per barcode. A third row
				// overflows these arrays and triggers the "not unique" message.
				String[] daty = new String[2];
				String[] kody = new String[2];
				int i = 0;
				try{
					while(rs_dm2.next()){
						daty[i] = rs_dm2.getString("daty");
						kody[i] = rs_dm2.getString("kody");
						i = i + 1;
					}
				}catch(IndexOutOfBoundsException e){
					log.error("Dokumenty " + rodzajDokumentow + " o kodzie: " + poczatkowyBarcode + " lub " + koncowyBarcode + "s\u0105 zdublowane!!!");
					i = -1;
					ajaxXmlBuilder.addItem("od_daty", "barcody nie s\u0105 unikalne");
					ajaxXmlBuilder.addItem("do_daty", "");
					ajaxXmlBuilder.addItem("poczatkowy_nr_barcode", poczatkowyBarcode);
					ajaxXmlBuilder.addItem("koncowy_nr_barcode", koncowyBarcode);
				}

				if(i == 2){
					// Row order is not defined, so the row whose code equals the start barcode
					// supplies od_daty.
					if(kody[0].equals(poczatkowyBarcode)){
						ajaxXmlBuilder.addItem("od_daty", daty[0]);
						ajaxXmlBuilder.addItem("do_daty", daty[1]);
						ajaxXmlBuilder.addItem("poczatkowy_nr_barcode", poczatkowyBarcode);
						ajaxXmlBuilder.addItem("koncowy_nr_barcode", koncowyBarcode);
					}else{
						ajaxXmlBuilder.addItem("od_daty", daty[1]);
						ajaxXmlBuilder.addItem("do_daty", daty[0]);
						ajaxXmlBuilder.addItem("poczatkowy_nr_barcode", poczatkowyBarcode);
						ajaxXmlBuilder.addItem("koncowy_nr_barcode", koncowyBarcode);
					}
				}else if(i == 1 && poczatkowyBarcode.equals(koncowyBarcode)){
					ajaxXmlBuilder.addItem("od_daty", daty[0]);
					ajaxXmlBuilder.addItem("do_daty", daty[0]);
					ajaxXmlBuilder.addItem("poczatkowy_nr_barcode", poczatkowyBarcode);
					ajaxXmlBuilder.addItem("koncowy_nr_barcode", koncowyBarcode);
				}else if(i >= 0){
					// No rows, or one row for two different barcodes, means at least one barcode
					// was not found.
					ajaxXmlBuilder.addItem("od_daty", "sprawd\u017a barcode'y");
					ajaxXmlBuilder.addItem("do_daty", "");
					ajaxXmlBuilder.addItem("poczatkowy_nr_barcode", poczatkowyBarcode);
					ajaxXmlBuilder.addItem("koncowy_nr_barcode", koncowyBarcode);
				}
       		}

			//wyslanie stringu xml
			response.setContentType("text/xml");
			// The encoding must be set before getWriter(), otherwise it does not apply to the
			// writer.
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			String AjaxResponse = ajaxXmlBuilder.toString();
			out.print(AjaxResponse);

		} catch (Exception e) {
        	log.error(e.getMessage(),e);
        } finally {
			if (stat_dm2 != null) {
				try {
					stat_dm2.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			if (conn_dm2 != null) {
				try {
					conn_dm2.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to
	 * post.
	 *
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws javax.servlet.ServletException
	 *             if an error occurred
	 * @throws java.io.IOException
	 *             if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

	doGet(request, response);

	}

	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws javax.servlet.ServletException
	 *             if an error occure
	 */
	public void init() throws ServletException {
	}

	public String encje(String tekst) throws Exception {
		// "&" is replaced first so that entities from the later replacements are not escaped
		// again. For example, "<" becomes "&lt;" and not "&amp;lt;".
		tekst = tekst.replace("&", "&amp;");
		tekst = tekst.replace("\"", "&quot;");
		tekst = tekst.replace("<", "&lt;");
		tekst = tekst.replace(">", "&gt;");

		return tekst;
	}
}
