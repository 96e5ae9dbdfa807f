/*
 * Finds users who have at least one non-empty position and whose login or "lastname firstname"
 * contains the typed text, ignoring letter case. Results are sorted by name and returned as
 * "Login"/"NazwiskoImie" maps. Paging is done in memory after all rows are read. The size method
 * runs the same search and counts the results.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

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

public class P0031DataChooserKonsultant implements DataChooser {

	
	public static Logger log = Logger.getLogger(P0031DataChooserKonsultant.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
		
		String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		
		// Distinct pairs keep a user with several positions from being listed more than once.
		String query = "select * from (select distinct usertable.userid, (lastname || ' ' || firstname) as username from usertable left join pm_userposition on usertable.userid = pm_userposition.userid WHERE positionid IS NOT NULL AND positionid!='') as t1 WHERE LOWER(userid) like LOWER(?) OR LOWER(username) like LOWER(?) order by username asc";
		
		Connection conn=null;
		
		try
		{
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			
			PreparedStatement stat = conn.prepareStatement(query);
            
			// The same "%text%" pattern is bound to both placeholders. A null key makes concat
			// throw, so the catch returns an empty list.
			String pattern = "%".concat(queryKey).concat("%");
			stat.setString(1, pattern);
			stat.setString(2, pattern);
			
			ResultSet rsWynik = stat.executeQuery();
             
	 		log.debug("Query executed: ".concat(query));
			
			while(rsWynik.next())
			{
				Map<String,String> oneResult = new HashMap<String,String>();
				oneResult.put("Login", rsWynik.getString("userid"));
				oneResult.put("NazwiskoImie", rsWynik.getString("username"));
				
				results.add(oneResult);
			}

		}
		catch(Exception e){
			log.error(e.getMessage(),e);
		}
		finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                	log.error(e.getMessage(),e);
                }
            }
        }
		
		// With start 20, limit 10 and 25 rows, the result is subList(20, 25). With start 30, the
		// result is subList(25, 25), which is empty. Start 0 with Integer.MAX_VALUE, as used for
		// the size, does not overflow and returns every row.
		int nEndItem = nStartItem + nLimit;
		if(nEndItem >= results.size()) {
			nEndItem = results.size(); // exclusive
		}
		
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);  
	}

	
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// The full query is run again just to count its rows.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
