/*
 * Offers the application's users as consultant choices. All users from the UserFinder are sorted
 * case-insensitively by last name, then first name, and users without a login or with the admin
 * login are dropped. The rest are kept when the typed query text appears in the login or in the
 * full name. Matches become rows keyed konsultant and konsultant_login. Their total is stored in
 * the shared static size, and only then is the list cut to the requested page.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Consultant implements DataChooser{

	public static Logger 		log = Logger.getLogger(SupplierNip.class);	
	/**
	 * Shared by all instances: the count of the last result call. getDataChooserResultSize counts
	 * the matches of its own criteria.
	 */
	public static int			size = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys)
	{
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
		Connection conn = null;

		try
		{	
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			UserFinder uf = FinderFactory.getUserFinder();
								
			List<User> users=uf.getAll();
			/* Sortowanie listy uzytkonikow na podstawie inverseFullName */
	        Collections.sort(users, new Comparator<User>(){
	            @Override
	            public int compare(User u1, User u2) {
	                final String inverseFullName1 = u1.getLastName() + " " + u1.getFirstName();
	                final String inverseFullName2 = u2.getLastName() + " " + u2.getFirstName();
	                return inverseFullName1.compareToIgnoreCase(inverseFullName2);
	            }
	        });			
			
			for(User user: users){
			
			if (user != null) {
			String userRealName = user.getLastName() + " " + user.getFirstName();	
			String login = user.getUserName();
		
				// Both sides are trimmed and lower-cased, so this is a case-insensitive substring
				// test on login or full name; admin is excluded in any letter case.
				if(login!=null && !login.equalsIgnoreCase("admin") &&
						(login != null && (login.trim().toLowerCase().contains(filter.trim().toLowerCase()) ||
								userRealName != null && userRealName.trim().toLowerCase().contains(filter.trim().toLowerCase())) ))
				{
					Map<String, String> oneRow = new HashMap<String, String>();
					oneRow.put("konsultant", userRealName);
					oneRow.put("konsultant_login", login);
					results.add(oneRow);
				}
				}
			}
			
			size = results.size();

			// Clamping the end to the list size and the start to the end keeps subList in range:
			// with 5 matches, startItem 7 and limit 10, the end becomes 5, the start becomes 5,
			// and the page is empty.
			int endItem = startItem + limit;
			if(endItem >= results.size())
				endItem = results.size();
			if(startItem > endItem)
				startItem = endItem;
			
			results = results.subList(startItem, endItem);
		}
		catch(Exception e)
		{
			// Any failure is logged, and the list built up to that point is returned unpaged
			// instead of throwing.
			log.error(e.getMessage(),e);
		}
		finally
		{
			try 
			{
				InternalDataBase.distconnect(conn);
			} 
			catch (SQLException e) 
			{
				log.error(e.getMessage(),e);
			}
		}

		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		// With start 0 and limit Integer.MAX_VALUE, the end index clamps to the match count, so
		// the whole filtered list is counted; the call also rewrites the static size.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
