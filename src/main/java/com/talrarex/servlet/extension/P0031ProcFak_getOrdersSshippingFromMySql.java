/*
 * Returns order or shipment records matching a prefix as JSON for an ExtJS store. The request
 * parameters and an IFS connection are passed to
 * DATA_CHOOSER_TabLinieFak.getOrdersSshippingFromMySql. Its rows are wrapped in a JsonStore and
 * serialised with GsonCustomUtils. Errors are only logged, so a failing request returns an empty
 * body. The writer and the connection are released in finally.
 */
package com.talrarex.servlet.extension;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.ProcesObieguFaktur.DATA_CHOOSER_TabLinieFak;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class P0031ProcFak_getOrdersSshippingFromMySql  extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031ProcFak_getOrdersSshippingFromMySql.class);

	public void destroy() {
		super.destroy(); 
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {	
		PrintWriter printWriter = null;
		List<Map<String, String>> jsonRecords = new ArrayList<Map<String,String>>();
		List<Map<String, String>> oneRows = null;
		Connection connection=null;
		try{
			connection = IntegrationIFS.getConnection();
			
			String processId = request.getParameter("processId");
			// A % is appended after the key, so a missing queryKey becomes the text "null%".
			String queryKey = request.getParameter("queryKey")+"%";
			String company = request.getParameter("company");
			String dostawca = request.getParameter("dostawca");	
			// The fixed trailing arguments null, 0 and 100 are passed unchanged on every call.
			oneRows = DATA_CHOOSER_TabLinieFak.getOrdersSshippingFromMySql(processId, queryKey,company,dostawca,null,0,100,connection);
			// Rows are copied into a list created up front, so the store never receives null from
			// this servlet.
			jsonRecords.addAll(oneRows);
			
			JsonStore jsonStore = new JsonStore();
			jsonStore.setRecords(jsonRecords);
			
			GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
			String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);

			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");

			printWriter = response.getWriter();

			printWriter.print(sJsonData);
		} catch (Exception e) {

			// No error status is set here, unlike the servlets that call sendError.
			log.error(e.getMessage(), e);
		} finally {			
			if (printWriter != null) {
				printWriter.close();
			}
			// The connection is closed after the writer and only if it was opened.
			if(connection !=null){
				IntegrationIFS.disconnect(connection);
			}
		}		
	}
}
