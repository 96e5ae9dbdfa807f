/*
 * Static and instance helpers for the invoice process cover timestamps, message template paths,
 * user names, and users by role and unit. They also join logins, look up a superior, and sort and
 * page chooser rows in memory. Methods that open a Hibernate session from HibernateUtil close it
 * in finally, while overloads that take a Session leave closing to the caller.
 * getUsersByRoleAndOrganization chains getUsersLoginByRole and selectUsersDataByOrganizastion on
 * one session. sortMapping and correctData can be applied in turn to a full result to order it and
 * then cut one page.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.UsersManagement;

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
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;

public class DataGeter {
	public static Logger log = Logger.getLogger(DataGeter.class);	
		/**
	 * Pobiera bieżącą datę
	 * @return String datetime
	 */
	public static String getCurrentFullTime(){
		Date date = new Date();
		// "HH" is hour 0 to 23, so half past midnight formats as 00:30.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(date);
	}
	
	public Map<String, String> getMessagePath(String messageName, String brand){
		Session session = HibernateUtil.getSessionFactory().openSession();
		Map<String, String> result = null;
		try{
			// Looks up the template row for the message and brand; like and ilike treat % and _ in
			// the arguments as wildcards, and ilike ignores case.
			String sQuery = "select * from p0013_messages_template_path where message_name like :messageName and marka ilike :brand";
			log.debug(sQuery);
			Query query;
			query = session.createSQLQuery(sQuery);
			query.setString("messageName", messageName);
			query.setString("brand", brand);
			query.setResultTransformer( Criteria.ALIAS_TO_ENTITY_MAP );
			// uniqueResult gives null when no row matches and throws when several do; the catch
			// below turns that into a null result.
			result = (Map<String, String>) query.uniqueResult();
			// With no brand-specific row, falls back to the row whose brand is empty or null; the
			// same query is used when the brand's file is missing.
			if(result == null){
				sQuery = "select * from p0013_messages_template_path where message_name like :messageName and (marka ilike '' or marka is null)";
				log.debug(sQuery);
				query = session.createSQLQuery(sQuery);
				query.setString("messageName", messageName);
				query.setResultTransformer( Criteria.ALIAS_TO_ENTITY_MAP );
				result = (Map<String, String>) query.uniqueResult();
			} else {
				String sPath = result.get("path");
				log.debug("Ścieżka do pliku: " + sPath);
				File file = new File(sPath);
				// Sprawdzenie czy plik istnieje
				if(!file.exists()){
					log.error("Plik dla marki "+ brand +" nie istnieje, pobieram standardowy wzór ");
					sQuery = "select * from p0013_messages_template_path where message_name like :messageName and (marka ilike '' or marka is null)";
					log.debug(sQuery);
					query = session.createSQLQuery(sQuery);
					query.setString("messageName", messageName);
					query.setResultTransformer( Criteria.ALIAS_TO_ENTITY_MAP );
					// The path of this fallback row is not checked for existence.
					result = (Map<String, String>) query.uniqueResult();
				}
			}
		} catch (Exception ex){
			log.error("Nie pobrano konfiguracji");
			log.error(ex.getMessage());
			result = null;
		} finally{
			if(session != null && session.isOpen()){
				session.close();
			}
		}
		return result;
	}
	
	
	
	
		/**
	 * Zwraca pełne imię i nazwisko na podstawie loginu użytkownika
	 * @param sUserLogin
	 * @return
	 */
	public static String getUserRealName(String sUserLogin){
		// Returns "First Last" when both names exist, or an empty string otherwise or when the
		// lookup fails; an exception while getting the admin interface, before the try,
		// propagates.
		String sResult = sUserLogin;
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		try {
			String sFirstName = uga.getUserFirstName(sUserLogin);
			String sLastName = uga.getUserLastName(sUserLogin);
			if(sFirstName != null && sLastName != null){
				sResult = sFirstName + " " + sLastName;
			} else {
				sResult = new String();
			}
		} catch (Exception ex) {
			log.debug(ex.getMessage());
			sResult = new String();
		}
			
		return sResult;
	}
	
		public List<String> getUsersLoginByRole(Session session, String roleId) throws Exception{
		// Returns the userid of every user whose position carries a role matching roleId by like;
		// a user reached through several matching positions appears once per match.
		String sQuery = "select usertable.userid as identyfikator from usertable join pm_userposition on usertable.userid = pm_userposition.userid join pm_positionrole on pm_userposition.positionid = pm_positionrole.positionid where pm_positionrole.roleid like :roleId";
		return session.createSQLQuery(sQuery).setString("roleId", roleId).list();
	}
	
		public List<String> getUsersLoginByRole(String roleId) throws Exception{
		log.debug("Pobieram liste użytkowników po roli: " + roleId);
		// Opens its own session and closes it even when the query throws, before the exception
		// propagates.
		Session session = HibernateUtil.getSessionFactory().openSession();
		List<String> result;
		try {
			result = getUsersLoginByRole(session, roleId);
		} finally {
			if(session.isOpen()){
				session.close();
			}
		}
		log.debug("Lista użytkowników ma następujące wartości: "+ result);
		return result;
	}

	public List<Map<String, String>> selectUsersDataByOrganizastion(List<String> usersId, String organizationSymbol, String inInput, Session session) throws Exception{
		// Maps a user to their full name and login when they hold a position in a unit whose
		// symbol matches and their full name contains inInput, ignoring case.
		String sQuery = "select firstname || ' ' || lastname as opis, usertable.userid as identyfikator from usertable join pm_userposition on usertable.userid = pm_userposition.userid join pm_positions on pm_userposition.positionid = cast (pm_positions.id as text) join pm_organizationalunits on  pm_positions.organizationalunitid = cast(pm_organizationalunits.id as text) where usertable.userid like :userId and pm_organizationalunits.organizationalunitsymbol like :organizationSymbol " +
				"and firstname || ' ' || lastname ilike :inInput ";
		Query query = session.createSQLQuery(sQuery);
		query.setString("organizationSymbol", organizationSymbol);
		query.setString("inInput", "%" + inInput + "%");
		// Limits each lookup to one row, so uniqueResult does not fail for a user with several
		// matching positions.
		query.setMaxResults(1);
		List<Map<String, String>> result = new ArrayList<Map<String,String>>();
		log.debug(sQuery);
		// The one prepared query is rebound for each id; the output follows the order of usersId,
		// skips users with no match and repeats duplicate ids.
		for(String userId : usersId){
			query.setParameter("userId", userId);
			Object[] oneUser = (Object[]) query.uniqueResult();
			if(oneUser != null && oneUser.length > 1){
				Map<String, String> oneUserInMap = new HashMap<String, String>();
				oneUserInMap.put("opis", oneUser[0].toString());
				oneUserInMap.put("login", oneUser[1].toString());
				result.add(oneUserInMap);
			}
			
		}
		return result;
	}
	
		public List<String> getUsersByRoleAndOrganization(String organizationSymbol, String roleId) throws Exception{
		Session session = HibernateUtil.getSessionFactory().openSession();
		List<Map<String, String>> usersFromOrganization;
		try {
			List<String> usersId = getUsersLoginByRole(session, roleId);
			// An empty inInput becomes "%%", which places no limit on the name.
			usersFromOrganization = selectUsersDataByOrganizastion(usersId, organizationSymbol, "", session);
		} finally {
			if(session.isOpen()){
				session.close();
			}
		}
		List<String> usersFromOrganizationList = new ArrayList<String>();
		for(Map<String, String> mapUser : usersFromOrganization){
			usersFromOrganizationList.add(mapUser.get("login"));
		}
		return usersFromOrganizationList;
	}
	
		public String getMPMList(Collection<String> list){
		// Joins with semicolons, so ["a", "b"] gives "a;b"; an empty collection gives an empty
		// string, and the trailing separator is cut off.
		StringBuilder sb = new StringBuilder();
		for(String inLoop : list){
			sb.append(inLoop);
			sb.append(";");
		}
		String result ="";
		if(sb.length() > 0){
			result = sb.substring(0, sb.length()-1);
		}
			return result;
		}
		
		public String getSuprior(String login){
		UsersManagement um = new UsersManagement();
		List<String> superiorsList = um.getUserSuperior(login);
		String sSuperiorLogin = login;
		// Returns the first superior that UsersManagement reports, or the login itself when there
		// is none.
		if(superiorsList != null && superiorsList.size() > 0){
			sSuperiorLogin = superiorsList.get(0);
		}
		return sSuperiorLogin;
	}
	
		public static List<Map<String, String>> sortMapping(List<Map<String, String>> result, String dcKeyColumn) {
		List<String> sortValue = new ArrayList<String>();
		for(Map<String, String> map : result){
			sortValue.add(map.get(dcKeyColumn));
		}
		// Sorts the key values with Polish collation, then adds the rows for each distinct value.
		// For keys b, a, b the output is the a row, then both b rows in their original order; the
		// second b is skipped so those rows are not added twice.
		Collections.sort(sortValue, Collator.getInstance(new Locale("pl", "PL")));
		List<Map<String, String>> sortResult = new ArrayList<Map<String, String>>();
		String previousName = null;
		for(String name : sortValue){
			if(previousName != null && previousName.equals(name)){
				continue;
			}
			previousName = name;
			for(Map<String, String> data : result){
				String userNameInMap = data.get(dcKeyColumn);
				if(userNameInMap!= null && userNameInMap.equals(name)){
					sortResult.add(data);
				}
			}
		}
		return sortResult;
	}
	
		public static List<Map<String, String>> correctData(List<Map<String, String>> result, int start, int limit, int size) {
		// Cuts one page: start 10, limit 10 and size 15 give stop 20, clamped to 15, so rows 10 to
		// 14. When start is at or past size, or result is null, the list comes back unchanged.
		// size must not exceed result.size(), and the page is a subList view backed by result.
		int stop = limit + start;
		if(result != null && start < size){
			stop =  stop > size ? size : stop;
			result = result.subList(start, stop);
		}
		return result;
	}

}
