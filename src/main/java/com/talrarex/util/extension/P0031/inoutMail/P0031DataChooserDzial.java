/*
 * Lists the departments of a chosen company for a form chooser. It finds the unit whose symbol is
 * the "spolka" criterion and returns every unit whose higher unit is that one, as a "dzial" symbol
 * and a "dzialNazwa" name. The rows are read from the PlusWorkflowResource data source with a
 * single JDBC query.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class P0031DataChooserDzial implements DataChooser{

	
	public static Logger log = Logger.getLogger(P0031DataChooserDzial.class);

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		String spolka = mCriteria.get("spolka");
		
		Connection conn1 = null;
		try {
			InitialContext initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
            conn1 = dataSource.getConnection();
			// The subquery matches by symbol, so if several units share that symbol, the children
			// of all of them are returned.
			String sQuery = "SELECT organizationalunitsymbol as dzial, organizationalunitname as nazwadzialu FROM pm_organizationalunits " +
							"WHERE higherorganizationalunitid in " +
							"(SELECT id FROM pm_organizationalunits WHERE organizationalunitsymbol=?)";
			log.debug("Query: "+sQuery);
			PreparedStatement stat1 = conn1.prepareStatement(sQuery);
			stat1.setString(1, spolka);
			ResultSet rsWynik1 = stat1.executeQuery();
			log.debug("Query executed");
			
			// A blank row always comes first, so the chooser offers an empty choice even when the
			// query finds no departments.
			Map<String, String> oneResult = new HashMap<String, String>();
			oneResult.put("dzial", "");
			oneResult.put("dzialNazwa", "");
			results.add(oneResult);
			while(rsWynik1.next()){
				oneResult = new HashMap<String, String>();
				oneResult.put("dzial", rsWynik1.getString("dzial"));
				oneResult.put("dzialNazwa", rsWynik1.getString("nazwadzialu"));
				results.add(oneResult);
			}
			
		} catch(Exception e) {
			// The error is only logged, and the rows gathered so far are returned. The list is
			// empty if the failure happened before the blank row was added.
			log.error(e.getMessage(), e);
		}finally{
			if(conn1 != null){
				try {
					conn1.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}	
			}
		}
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Reports zero whatever the criteria are.
		return 0;
	}

}
