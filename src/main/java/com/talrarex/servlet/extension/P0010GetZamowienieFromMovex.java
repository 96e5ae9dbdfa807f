package com.talrarex.servlet.extension;

import com.talrarex.util.extension.P0010.DBInterface;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class P0010GetZamowienieFromMovex extends HttpServlet {
	public static Logger log = Logger.getLogger(P0010GetZamowienieFromMovex.class);

	private static final long serialVersionUID = 7053852647206853231L;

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
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.debug("doGet invoke");
		// GET and POST are handled identically.
		doPost(request, response);
	}

	/** 
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			   throws ServletException, IOException {
		
		PrintWriter printWriter = null;		
		Map hmMap = request.getParameterMap();
		String sNumerZamowieniaMovex = request.getParameter("numerZamowieniaMovex");
		String sZaklad = request.getParameter("zaklad");		
		List<Map<String, String>> jsonRecords = getZamowienieFormMovex(sNumerZamowieniaMovex,sZaklad);
		JsonStore jsonStore = new JsonStore();
		jsonStore.setRecords(jsonRecords);
		GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
		String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);

		// You must configure for content type.
		response.setContentType("application/json");
		// The encoding must be set before getWriter, or the writer keeps the default charset.
		response.setCharacterEncoding("UTF-8");
		printWriter = response.getWriter();
		printWriter.print(sJsonData);
		
		log.debug("doPost invoke");
	}

	/** 
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
	}
	
	private List<Map<String, String>> getZamowienieFormMovex (String sNrZamowienia, String sZaklad) {
				
		List<Map<String, String>> jsonRecords = new ArrayList<Map<String, String>>();
		
		DBInterface dbi = new DBInterface ();
		HashMap<String, String> hmConnectionParams = dbi.getMovexConnectionData(sZaklad);
		String Cono = hmConnectionParams.get("company");
		String Divi = hmConnectionParams.get("division");
		String bibl = hmConnectionParams.get("library");
		// get query
		String sQuery = Shark.getInstance().getProperties().getProperty("P0010.ZamowienieQuery");
		log.debug("Zamieniam zapytanie: " +sQuery);
		// The pattern is a regex, so $ is escaped. The replacement is also parsed for $ and \
		// group syntax. These values are inlined into the SQL text, not bound.
		sQuery = sQuery.replaceAll("\\$library\\$", bibl);
		sQuery = sQuery.replaceAll("\\$divison\\$", Divi);
		sQuery = sQuery.replaceAll("\\$company\\$", Cono);
		// numer z zadania jest przekazywany jako parametr zapytania
		String sOrderPlaceholder = "$numerZamowienia$";
		// Count before any replacement, because none of the marker text remains afterwards. Each
		// quoted or bare occurrence becomes one ? bound below. For example, two markers give a
		// count of 2, and both parameters get the order number.
		int iOrderParamCount = countOccurrences(sQuery, sOrderPlaceholder);
		// Replace the quoted form first, so '$numerZamowienia$' becomes a bare ? and not '?',
		// which JDBC would read as a literal rather than a parameter. Running the next line first
		// would leave the quotes around the ?.
		sQuery = sQuery.replace("'" + sOrderPlaceholder + "'", "?");
		sQuery = sQuery.replace(sOrderPlaceholder, "?");
		log.debug("Querry: " +sQuery);

		Connection con = null;
		String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
		try {
			Class.forName(DRIVER_NAME);
			con = DBInterface.getDatabaseConnection(hmConnectionParams);
			// A closed connection runs no query and yields an empty list.
			if (!con.isClosed()) {
				PreparedStatement st = null;
				st = con.prepareStatement(sQuery);
				// Every ? gets the same order number. JDBC parameter indexes start at 1.
				for (int i = 1; i <= iOrderParamCount; i++) {
					st.setString(i, sNrZamowienia);
				}
				int iRowNo = 0;
				ResultSet rs = null;
				log.debug("Querry: " +sQuery);
				rs = st.executeQuery();	
				log.debug("Querry completed");
				while(rs.next()) {
					Map<String, String> jsonRecord = new HashMap<String, String>();;
					
					getDataFromRs(rs, "kodDostawcy", jsonRecord);
					getDataFromRs(rs, "nazwaDostawcy", jsonRecord);
					getDataFromRs(rs, "krajDostawcy", jsonRecord);
					getDataFromRs(rs, "numerNIP", jsonRecord);
					getDataFromRs(rs, "poleAdresowe1", jsonRecord);
					getDataFromRs(rs, "poleAdresowe2", jsonRecord);
					getDataFromRs(rs, "poleAdresowe3", jsonRecord);
					getDataFromRs(rs, "poleAdresowe4", jsonRecord);
					getDataFromRs(rs, "numerZamowieniaMovex", jsonRecord);
					getDataFromRs(rs, "dataZamowienia", jsonRecord);
					getDataFromRs(rs, "wartoscZamowienia", jsonRecord);
					getDataFromRs(rs, "waluta", jsonRecord);
					getDataFromRs(rs, "dataDostawy", jsonRecord);
					getDataFromRs(rs, "warunkiDostawy", jsonRecord);
					getDataFromRs(rs, "nazwaPrzedmiotu", jsonRecord);
					getDataFromRs(rs, "cenaJednostkowa", jsonRecord);
					getDataFromRs(rs, "jednostkaMiary", jsonRecord);
					getDataFromRs(rs, "iloscSztuk", jsonRecord);
					getDataFromRs(rs, "wartoscPozycji", jsonRecord);
					getDataFromRs(rs, "terminPlatnosci", jsonRecord);
					getDataFromRs(rs, "numerLinii", jsonRecord);
					jsonRecords.add(jsonRecord);
					
					iRowNo++;
				}	
				log.debug("End Querry");

				if (rs!=null) {
					rs.close();
				}

				if (st!=null) {
					st.close();
				}
			}
		} 
		catch (Exception e) {
			// Any failure is logged rather than thrown, including driver loading, connection, SQL
			// or value formatting. The caller then gets the rows collected so far, possibly none.
			log.error("Exception: " + e.getMessage(), e);
		}
		finally{
			try{
				//zamknijcie polaczenia z baza
				if(con!=null){
					// Runs on both success and failure, so the connection is released even when
					// the query throws.
					DBInterface.disconnect(con);
				}
			}
			catch(SQLException sqle){
				log.debug("getZamowienieFormMovex - Problems while executing procedure:"+sqle.getMessage(),sqle);
			}	
		}

				
		return jsonRecords;
	}

	/**
	 * Counts non-overlapping occurrences by skipping past each match. sPart must not be empty:
	 * indexOf with "" returns the same index, so the loop would never end.
	 */
	private int countOccurrences(String sText, String sPart) {
		int iCount = 0;
		int iIdx = sText.indexOf(sPart);
		while (iIdx >= 0) {
			iCount++;
			iIdx = sText.indexOf(sPart, iIdx + sPart.length());
		}
		return iCount;
	}

	/**
	 * Reads the column by label and stores it under the same name, so the JSON keys equal the
	 * query's column aliases. The query must return all 21 labels read in the loop. A missing one
	 * throws SQLException and stops reading rows.
	 */
	private void getDataFromRs(ResultSet rs, String sColumnName, Map<String, String> mData) throws SQLException {

		String sValue = rs.getString(sColumnName);
		if (sValue == null) {
			mData.put(sColumnName, "");
			return;
		}
				
		log.debug("getDataFromRs sColumnName:" +sColumnName +"|  sValue:" +sValue);

		// usuń spacje z lewej i prawej strony
		sValue = sValue.trim();

		// Formatuj dane		
		sValue = formatMovexData (sValue, sColumnName);

		log.debug("getDataFromRs sColumnName:" +sColumnName +"|  sValue:" +sValue);

		mData.put(sColumnName, sValue);
	}

	private String formatMovexData (String sValue, String sColumnName)
	{
		String sRetValue = sValue; 

		if ( sColumnName.compareTo("wartoscZamowienia") == 0
			|| sColumnName.compareTo("iloscSztuk") == 0
			|| sColumnName.compareTo("cenaJednostkowa") == 0
			|| sColumnName.compareTo("wartoscPozycji") == 0 )
		{
			// format liczb zmiennoprzecinkowych
			sRetValue = String.format("%.2f", new Double(sValue));
			sRetValue = sRetValue.replace(",", ".");
			
		}
		// Dla daty formatuj z RRRRMMDD na RRRR-MM-DD
		else if (sColumnName.compareTo("dataDostawy") == 0
				|| sColumnName.compareTo("dataZamowienia") == 0
				)	{			
			// The value must hold at least 8 characters in YYYYMMDD order. Characters 0-3, 4-5 and
			// 6-7 are joined with dashes. A shorter value throws StringIndexOutOfBoundsException,
			// which ends the row loop in the caller's catch.
			StringBuilder sbRetValue = new StringBuilder(sValue.substring(0, 4));  // RRRR	 
			sbRetValue = sbRetValue.append("-");
			sbRetValue = sbRetValue.append(sValue.substring(4, 6));  // MM
			sbRetValue = sbRetValue.append("-");
			sbRetValue = sbRetValue.append(sValue.substring(6, 8));  // DD
			
			sRetValue = sbRetValue.toString();
		}		
		
		return sRetValue;
	}
}
