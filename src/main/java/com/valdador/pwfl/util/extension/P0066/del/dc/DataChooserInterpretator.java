/*
 * Finds users who hold the role "del_interpretator" through any of their positions, using a
 * Hibernate criteria query. It keeps those whose full name contains the typed query, ignoring
 * case, as rows with "interpretator_login" and "interpretator". getDataChooserResultSize runs the
 * whole search again rather than reading a stored count, so it does not depend on an earlier call.
 */
package com.valdador.pwfl.util.extension.P0066.del.dc;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class DataChooserInterpretator {
	
	private static int iloscWynikow;
	private static Logger log = Logger.getLogger(DataChooserInterpretator.class); 

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// Lower-cased here and compared with lower-cased full names, so matching ignores case; an
		// empty query keeps every user found.
		String wartoscWpisana = mCriteria.get("GetDataChooserContentServlet_parameter_query").toLowerCase();
		
		
		
		/* Preparing query */
        UserFinder uf = FinderFactory.getUserFinder();
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
	    // The aliases join each user to their positions and those positions' roles, so the role
	    // condition below can match a role on any position.
	    criteria.createAlias("positions", "p");
        criteria.createAlias("p.roles", "r");
        Map<String, String> conditions = new HashMap<String,String>();
        conditions.put("r.roleId","del_interpretator");
        // allEq with this single entry acts as one equality test on the role id.
        criteria.add(Restrictions.allEq(conditions));
        List<User> users = uf.findByCriteria(criteria);
        for (User user : users){
     	   String dane = user.getFullName();
     	   // The name filter runs in memory on the users the query returned, not in the database.
     	   if(dane.toLowerCase().contains(wartoscWpisana)){
     		  
     		   String login = user.getUserName();
     		   Map<String, String> oneResult = new HashMap<String,String>();
     		   oneResult.put("interpretator_login", login);
     		   oneResult.put("interpretator", dane);
     		   
     		   results.add(oneResult);
     		   
     	   } 
        }
        	      
       
       
		// Static count of the last search, shared by all instances.
		iloscWynikow = results.size();
		
		// The end is clamped to the result size. nStartItem above the size gives no rows.
		int nEndItem = nStartItem + nLimit;
		
		if(nEndItem >= results.size())
			nEndItem = results.size();
			
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		// A start of 0 with Integer.MAX_VALUE as the limit asks for every row. The sum nStartItem
		// + nLimit is then exactly Integer.MAX_VALUE and does not overflow, so the end is clamped
		// to the result size.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
