/*
 * Helper queries and list utilities for the complaint process. They cover message-template lookup
 * by brand with a fallback to a brandless row, and user lookups by role and organizational unit
 * through SQL over usertable and the pm_ tables. They also find a user's superior, sort rows with
 * Polish collation and slice a list into a page. Methods that open their own Hibernate session
 * close it in finally, while those that take a Session leave closing it to the caller.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;

public class P0013DataGeter {
	public static Logger log = Logger.getLogger(P0013DataGeter.class);

	/**
	 * Date and time are separated by one space, which callers split on. The "HH" pattern gives
	 * hours 0 to 23, so half past midnight prints as 00:30.
	 */
	public static String getCurrentFullTime()
	{
		Date date = new Date();
		// Built on each call because SimpleDateFormat is not thread-safe; it uses the JVM default
		// time zone.
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(date);
	}
	
	public Map<String, String> getMessagePath(String messageName, String brand)
	{
		// Opened outside the try, so a failure to open the session propagates instead of returning
		// null.
		Session session = HibernateUtil.getSessionFactory().openSession();
		try {
	    	
			   // Brand uses ilike, a case-insensitive match in PostgreSQL. Neither pattern gets
			   // wildcards added. Several matching rows make uniqueResult throw, which ends in the
			   // catch and null.
			   String sQuery ="select * from p0013_messages_template_path where message_name like :messageName and marka ilike :brand";
			   log.debug(sQuery);
			   Query query = session.createSQLQuery(sQuery);
			   query.setParameter("messageName", String.valueOf(messageName));
			   query.setParameter("brand", String.valueOf(brand));
			   query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
			   Map<String,String> result = ((Map<String, String>)query.uniqueResult());

				// With no row for the brand, the fallback is the row whose marka is empty or null.
				// That row may be missing too, giving null.
				if(result == null)
   				{
					sQuery ="select * from p0013_messages_template_path where message_name like :messageName and (marka ilike '' or marka is null)";
					log.debug(sQuery);
					query = session.createSQLQuery(sQuery);
					query.setParameter("messageName", String.valueOf(messageName));
					query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
					result = ((Map<String, String>)query.uniqueResult());
   				}
				else
				{
					// Only a brand-specific row's path is checked on disk; a fallback row's path
					// is returned unchecked.
					String sPath = result.get("path");
					log.debug("Ścieżka do pliku: " + sPath);
					File file = new File(sPath);
					// A brand row whose file is missing is replaced by the brandless row, so a
					// template still comes back if the default exists.
					if(!file.exists())
					{
						log.error("Plik dla marki " +brand+ " nie istnieje, pobieram standardowy wzór ");
						sQuery ="select * from p0013_messages_template_path where message_name like :messageName and (marka ilike '' or marka is null)";
						log.debug(sQuery);
						query = session.createSQLQuery(sQuery);
						query.setParameter("messageName", String.valueOf(messageName));
						query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
						result = ((Map<String, String>)query.uniqueResult());
					}
				}
			   return result;
			}
	    	catch(Exception ex)
	    	{  
	    		log.error("Nie pobrano konfiguracji");
	    		log.error(ex.getMessage());
	    		return null;
	    	}
			finally
		    {
		        if(session != null)
		        {
		        	if(session.isOpen())
		            {
		            	session.close();
		            }
		        }
		    }
	}
	
	public static String getUserRealName(String sUserLogin) {
		
		return ServiceFactory.getUserService().getUser(sUserLogin, new String[0]).getFullName();
	}
	/**
	 * Method to select all users with specified role id to the list
	 * 
	 * @param session
	 * @param roleId
	 * @return List<String> users
	 * @throws Exception
	 */
	public List<String> getUsersLoginByRole(Session session, String roleId) throws Exception
	{
	       // Returns one row per matching pair of user position and position role, so a user
	       // holding the role through two positions appears twice.
	       String sQuery = "select usertable.userid as identyfikator from usertable join pm_userposition on usertable.userid = pm_userposition.userid "+
				        		"join pm_positionrole on pm_userposition.positionid = pm_positionrole.positionid "+
				        		"where pm_positionrole.roleid like :roleId";
	       
	       // A single selected column makes list() return plain values rather than arrays.
	       return (List<String>) session.createSQLQuery(sQuery).setParameter("roleId", String.valueOf(roleId)).list();
	}
	/**
	 * Method to get all user by role
	 * 
	 * @param roleId
	 * @throws Exception
	 */
	public List<String> getUsersLoginByRole(String roleId) throws Exception
	{
		log.debug("Pobieram liste użytkowników po roli: " + roleId);
		// The session is closed in finally even when the query throws; the exception then
		// propagates to the caller.
		Session session = HibernateUtil.getSessionFactory().openSession();
		List<String> result;
		try
		{
			result = getUsersLoginByRole(session, roleId);
		}
		finally
		{
	        if(session.isOpen())
	        {
	        	session.close();
	        }
		}
        log.debug("Lista użytkowników ma następujące wartości: " +result);
	    return result;	
	}
	/**
	 * Method to select user list from organization
	 * 
	 * @param usersId
	 * @param organizationSymbol
	 * @param inInput
	 * @param session
	 * @throws Exception
	 */
	public List<Map<String, String>> selectUsersDataByOrganizastion(List<String> usersId, String organizationSymbol, String inInput, Session session)  throws Exception
	{
        // One query object is reused for every user id, with only userId rebound each time. All
        // three filters are pattern matches, and the name filter is case-insensitive.
        String sQuery =   "select firstname || ' ' || lastname as opis, usertable.userid as identyfikator from usertable join pm_userposition on usertable.userid = pm_userposition.userid "+
        		"join pm_positions on pm_userposition.positionid = cast (pm_positions.id as text) "+
        		"join pm_organizationalunits on  pm_positions.organizationalunitid = cast(pm_organizationalunits.id as text) "+
        		"where usertable.userid like :userId " +
        		"and pm_organizationalunits.organizationalunitsymbol like :organizationSymbol " +
        		"and firstname || ' ' || lastname ilike :input ";
		
        Query query = session.createSQLQuery(sQuery);
        query.setParameter("organizationSymbol", String.valueOf(organizationSymbol));
        // An empty inInput gives "%%", which matches any non-null full name; a null one becomes
        // "%null%".
        query.setParameter("input", "%" + inInput + "%");
        List<Map<String,String>> result = new ArrayList<Map<String,String>>();
        Object[] oneUser;
        Map<String, String> oneUserInMap;
        log.debug(sQuery);
        for(String userId : usersId)
        {
        	query.setParameter("userId", userId);
        	// A user in more than one position of the unit yields several rows, and uniqueResult
        	// throws; the exception propagates.
        	oneUser = (Object[]) query.uniqueResult();
        	// Users with no row in the unit are skipped. Output follows the order of usersId, with
        	// keys "opis" for the full name and "login" for the id.
        	if((oneUser != null) && (oneUser.length >1))
        	{
        		oneUserInMap = new HashMap<String, String>();
        		oneUserInMap.put("opis", oneUser[0].toString());
        		oneUserInMap.put("login", oneUser[1].toString());
        		result.add(oneUserInMap);
        	}
        }
    	return result;
	}
	/**
	 * Method to get the users by organization symbol and role
	 * 
	 * @param organizationSymbol
	 * @param roleId
	 * @return List<String>
	 * @throws Exception
	 */
	public List<String> getUsersByRoleAndOrganization(String organizationSymbol, String roleId) throws Exception
	{
		Session session = HibernateUtil.getSessionFactory().openSession();
		try
		{
			// Both queries run on the same session. The empty name filter lets every user of the
			// unit through, and duplicates from the role query carry into the result.
			List<String> usersId = getUsersLoginByRole(session, roleId);
			List<Map<String, String>> usersFromOrganization = selectUsersDataByOrganizastion(usersId, organizationSymbol,"", session);
			List<String> usersFromOrganizationList = new ArrayList<String>();
			for(Map<String, String> mapUser : usersFromOrganization)
			{
				usersFromOrganizationList.add(mapUser.get("login"));
			}
			
			return usersFromOrganizationList;
		}
		finally
		{
			if(session.isOpen())
			{
				session.close();
			}
		}
	}
	/**
	 * Parsing list to a string for MPM
	 * 
	 * @param list
	 * @return string
	 */
	public String getMPMList(Collection<String> list){
		// Joins the values with ";": ["a","b"] gives "a;b" and an empty collection gives "". Null
		// elements appear as "null".
		StringBuilder sb = new StringBuilder();
		for(String inLoop: list){
			sb.append(inLoop);
			sb.append(";");
		}
		
		/*Remove the last ';' from the string or add empty to pass the list
		*/
		String result = "";
		if(sb.length()>0)
		{
			result =  sb.substring(0, sb.length()-1);
		}
		
		return result;
	}
	
	public String getSuprior(String login) {
		
		log.debug("****************************** UsersManagement.getUserSuperior ******************************");
		ArrayList<String> alUsers = new ArrayList<String>();
		
		// A null or empty login skips the lookup, and the method returns login itself.
		if (login != null && login.compareTo("") != 0) {
			try {

				PositionFinder ps = FinderFactory.getPositionFinder();
				List<Position> alUserPositions = ps.findByUserName(login,
						new String[] { "higherPosition",
								"higherPosition.user" });

				for (int x = 0; x < alUserPositions.size(); x++) {
					Position position = (alUserPositions.get(x));

					if (position.getHigherPosition() != null) {
						String sSuperior = position.getHigherPosition()
								.getUser().getUserName();
						alUsers.add(sSuperior);
					}
				}

			} catch (Exception e) {
				log.warn("Błąd pobierania informacji o przełożonym dla użytkownika: " + login + " Exception:" + e.getLocalizedMessage(), e);
			}
		}
		
		// With several superiors, the alphabetically first login wins: "b.user" and "a.user" give
		// "a.user".
		Collections.sort(alUsers);
		String sSuperiorLogin = login;//w przypadku gdy użytkownik nie ma przełożonego, przypisz mu wartość jego loginu (przełożonym jest sam siebie...)
		if(alUsers != null && alUsers.size()>0){
			sSuperiorLogin = alUsers.get(0);
		}
		
		return sSuperiorLogin;
	}
	/**
	 * Groups rows by the value under dcKeyColumn. Distinct values are ordered with the Polish
	 * collator, and rows with equal keys keep their original relative order. Polish order gives
	 * "las", "łąka", "zebra", while plain code-point order would put "łąka" last. Rows whose key
	 * is null or absent never match in the second loop, so they are dropped. The nested loops cost
	 * distinct keys times rows.
	 */
	public static List<Map<String, String>> sortMapping(List<Map<String, String>> result, String dcKeyColumn)
	{

		List<String> sortValue = new ArrayList<String>();
		for(Map<String, String> map :result)
		{
			if(!sortValue.contains(map.get(dcKeyColumn)))
			{
				sortValue.add(map.get(dcKeyColumn));
			}
		}
		Collections.sort(sortValue, Collator.getInstance(new Locale("pl", "PL")));
		List<Map<String, String>> sortResult = new ArrayList<Map<String,String>>();
		String userNameInMap;
		
		for(String name : sortValue)
		{
			for(Map<String, String> data : result)
			{
				userNameInMap = data.get(dcKeyColumn);
				if(userNameInMap != null && userNameInMap.equals(name))
				{
					sortResult.add(data);
				}
			}
		}
		return sortResult;
	}
	/**
	 * Returns result from start up to min(start + limit, size), exclusive. If result is null or
	 * start is not below size, the list comes back unchanged, so start 40 with size 37 returns
	 * every row. size must not exceed result.size(), or subList throws. start + limit must fit in
	 * an int: start 1 with limit Integer.MAX_VALUE makes stop negative, and subList throws.
	 */
	public static List<Map<String, String>> correctData(List<Map<String, String>> result, int start, int limit, int size)
	{
		int stop=limit+start;
		if(result!=null && start<size)
		{
			stop = stop>size? size: stop;
			result=result.subList(start, stop);
		}
		return result;
	}
}
