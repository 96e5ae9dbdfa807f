/*
 * Returns one page of VAT-line lookup values for a data chooser, picking the delivery-type or
 * VAT-code query template by the custom key colName. The search text, company id and paging window
 * are put into the template returned by P00031Util.getQueryFromDB, and the result runs on a
 * connection from IntegrationIFS. getDataChooserResultSize counts rows by running the same lookup
 * with no upper limit.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_TabVat implements DataChooser{
	public static Logger log = Logger.getLogger(DATA_CHOOSER_TabVat.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, 
			String sOrderProperty, String sOrder, Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {
		
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		Connection connection = null;
		
		try {
			String query="";
			
			//wyszukiwane slowo kluczowe
			String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			// The user's '*' wildcard becomes the SQL LIKE '%', so "ab*" turns into "ab%", and an
			// empty search turns into '%' so every row matches.
			queryKey = queryKey.replace("*", "%");
			if(queryKey.equals("")){
				queryKey="%";
			}
			
			int startItem = nStartItem;
			// The window end is start plus limit, so start 20 with limit 10 gives 30. The size
			// call passes start 0, so its sum stays Integer.MAX_VALUE.
			int nEndItem = startItem+nLimit;
			
			//id spolki
			String spolka = mCriteria.get("spolka");
			// An empty company widens to '%'. A missing (null) company leaves @spolka@ unreplaced,
			// because the replace below is skipped.
			if(spolka != null && spolka.equals("")){
				spolka = "%";
			}
			
			String colName = mCustomKeys.get("colName");
			// The two checks are independent, and colName picks which stored template is used.
			if(colName.compareTo("typ_dostawy") == 0){
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie VAT, typ_dostawy");
			}
			
			if(colName.compareTo("kod_vat") == 0){
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie VAT, kod_vat");
			}
			
			// Single quotes are doubled so the key and company stay inside their SQL string
			// literals.
			query = query.replace("@nEndItem@", String.valueOf(nEndItem))
					.replace("@startItem@", String.valueOf(startItem))
					.replace("@klucz@", queryKey.replace("'", "''"));
			if(spolka != null){
				query = query.replace("@spolka@", spolka.replace("'", "''"));
			}
			
			connection = IntegrationIFS.getConnection();
			
			log.debug("Query:"+query);
			
			results = IntegrationIFS.executeQuery(connection, query);

		} catch (SQLException e) {
			// The assignment to results is the last step of the try, so any caught failure returns
			// the empty list created above.
			log.error(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage(), e);
		}
		finally{
			IntegrationIFS.disconnect(connection);
		}

		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResultSize() ********************");
		// Start 0 and an Integer.MAX_VALUE limit fetch every matching row, and only their count is
		// kept.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
