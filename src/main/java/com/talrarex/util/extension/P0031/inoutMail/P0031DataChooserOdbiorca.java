/*
 * Lists the people who can receive mail in a chosen department. These are the users who hold any
 * position in the unit whose symbol is the "odbiorcaPocztyDzial" criterion. Each row has an
 * "odbiorca" login and a "daneOdbiorcy" display name taken from Tools.GetRealUserName. When no
 * department is chosen, it returns a single prompt row instead of querying.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.Tools;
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

public class P0031DataChooserOdbiorca implements DataChooser{

	
	public static Logger log = Logger.getLogger(P0031DataChooserOdbiorca.class);

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		Map<String, String> oneResult;
		String spolka = mCriteria.get("spolka");
		String dzial = mCriteria.get("odbiorcaPocztyDzial");
		
		// An empty department returns only the prompt row with a blank login, and no database
		// connection is opened.
		if(dzial.equals("")){
			oneResult = new HashMap<String, String>();
			oneResult.put("odbiorca", "");
			oneResult.put("daneOdbiorcy", "Wybierz dział");
			results.add(oneResult);
			return results;
		}
		
		Connection conn1 = null;
		PreparedStatement stat1 = null;
		ResultSet rsWynik1 = null;
		try {
			InitialContext initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
            conn1 = dataSource.getConnection();
			// The position id is cast to varchar so it can be compared with positionid. GROUP BY
			// userid gives one row per user even when that user holds several positions in the
			// unit.
			String sQuery = "SELECT userid FROM pm_userposition WHERE positionid IN (SELECT CAST(id as varchar) FROM pm_positions WHERE organizationalunitid in " +
							"(SELECT id  FROM pm_organizationalunits WHERE organizationalunitsymbol = ?)) GROUP BY userid";
			log.debug("Query: "+sQuery);
			stat1 = conn1.prepareStatement(sQuery);
			stat1.setString(1, dzial);
			rsWynik1 = stat1.executeQuery();
			log.debug("Query executed");
			
			while(rsWynik1.next()){
				oneResult = new HashMap<String, String>();
				String odbiorca = rsWynik1.getString("userid");
				oneResult.put("odbiorca", odbiorca);
				oneResult.put("daneOdbiorcy", Tools.GetRealUserName(odbiorca));
				results.add(oneResult);
			}
			
		} catch(Exception e) {
			// The error is only logged, and any rows read before it are still returned.
			log.error(e.getMessage(), e);
		}finally{
			// The result set, statement and connection are closed in the reverse order of opening,
			// each in its own try, so a failed close does not stop the later ones.
			if(rsWynik1 != null){
				try {
					rsWynik1.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			if(stat1 != null){
				try {
					stat1.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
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
