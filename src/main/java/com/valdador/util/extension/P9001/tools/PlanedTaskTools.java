/*
 * Static helpers that create an employee account with a position and add users to groups by name.
 * addEmpoler creates the user, then a position under the position found by the given symbol,
 * carrying the role whose id is "zastepca". The group helpers split comma-separated group names,
 * trim them and drop blank entries. For each user and name, the name is compared with the user's
 * loaded groups and the user service is called only when there is no match. A failed group add is
 * logged, and the remaining groups and users are still processed.
 */
package com.valdador.util.extension.P9001.tools;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PlanedTaskTools { 

	private static Logger log = Logger.getLogger(PlanedTaskTools.class); 
	
	public static void addEmpoler( String userName, String firstName, String lastName, String no, String superiorPositionSymbol ) {
		UserService userService = ServiceFactory.getUserService();
		// The second constructor argument is a fresh random UUID string for each call.
		User user = new User(userName, UUID.randomUUID().toString());
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setNumber(no);
		user.setEmail("");
				
		// Any exception from createUser is discarded, so the position below is created whether or
		// not the account was created.
		try {
			userService.createUser(user, "Faktury - podgląd moich procesów");
		} catch (Exception e) { }	
		createPositionAndAddUser( user.getUserName(), superiorPositionSymbol );		
	}
	
	public static void createPositionAndAddUser(String userName, String superiorPositionSymbol) {
		StructureService structureService = ServiceFactory.getStructureService();
		Position position = new Position("pracownik", userName);
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		// The superior is looked up by symbol, and whatever the finder returns becomes the higher
		// position.
		Position higherPosition = positionFinder.findBySymbol(superiorPositionSymbol);
		position.setHigherPosition(higherPosition);	
		// The role comes from a full scan of all roles, so the result is null when no role has the
		// id "zastepca".
		Role role = getDeputyRoleById();		
		position.addRole(role);
		structureService.createPosition(position);		
	}
	
	private static Role getDeputyRoleById() {
		RoleFinder roleFinder = FinderFactory.getRoleFinder(); 
		List<Role> roles = roleFinder.getAll();
		// The first role whose id exactly equals "zastepca" wins.
		for (Role role : roles) {
			if (role.getRoleId().equals("zastepca")) {
				return role;
			}
		}
		return null;
	}
	
	//	grupyNazwy sa doawane po przecinku
	public static void addAllUsersToGroupsSplitComma(String groupNames) {
		// Each entry is checked after trimming, so "a, ,b" yields calls for "a" and " b", and
		// addAllUsersToGrup trims the latter.
		String[] aGroupNames = groupNames.split(",");
		
		for (String groupName : aGroupNames) {
			if (groupName.trim().length() > 0) {
				addAllUsersToGrup(groupName);
			}
		}
	}
	
	
	public static void addAllUsersToGrup(String groupName) {
		groupName = groupName.trim();
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		// All users are loaded again for every group name, with "groups" passed so that
		// checkUserIsInGroup can read their memberships.
		List<User> allUsers = userFinder.getAll("groups");
		
		addToGroup(allUsers, groupName);
	}
	
	//	grupyNazwy sa doawane po przecinku (zakładamy, ze max bedzie ich dodawanych 8)
	public static void addUserToGroupsSplitComma(String userName, String groupNames1, String groupNames2, String groupNames3, String groupNames4, String groupNames5, String groupNames6, String groupNames7, String groupNames8) {
		// Names from the eight parameters are concatenated in order, and a name repeated across
		// parameters appears more than once.
		List<String> groupsNames = new ArrayList<String>();
		groupsNames.addAll(getGrupNamesFromPlanedTaskParam(groupNames1));
		groupsNames.addAll(getGrupNamesFromPlanedTaskParam(groupNames2));
		groupsNames.addAll(getGrupNamesFromPlanedTaskParam(groupNames3));
		groupsNames.addAll(getGrupNamesFromPlanedTaskParam(groupNames4));
		groupsNames.addAll(getGrupNamesFromPlanedTaskParam(groupNames5));
		groupsNames.addAll(getGrupNamesFromPlanedTaskParam(groupNames6));
		groupsNames.addAll(getGrupNamesFromPlanedTaskParam(groupNames7));
		groupsNames.addAll(getGrupNamesFromPlanedTaskParam(groupNames8));
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		// The user is loaded once, and its groups are read for every name in the list.
		User user = userFinder.findByUserName(userName, "groups");
		
		for (String groupName : groupsNames) {
			addUserToGroup(user, groupName);
		}
	}
	
	/**
	 * A null parameter or "brak" in any case gives no names. Names are trimmed and empty entries
	 * are skipped, so "a,,b" gives two names and "a," gives one.
	 */
	private static List<String> getGrupNamesFromPlanedTaskParam(String planedTaskParam) {
		List<String> result = new ArrayList<String>();
		// The "brak" check applies to the whole parameter, so "brak,a" is split into "brak" and
		// "a".
		if (planedTaskParam != null && !planedTaskParam.equalsIgnoreCase("brak") ) {
			String[] aResult = planedTaskParam.split(",");			
			for (String name : Arrays.asList(aResult)) {
				if (name.trim().length() > 0) {
					result.add(name.trim());
				}
			}
		}
		
		return result;
	}
	
	private static void addToGroup(List<User> users, String groupName) {
		for (User user : users) {
			addUserToGroup(user, groupName);
		}
	}
	
	private static void addUserToGroup(User user, String groupName) {
		UserService userService = ServiceFactory.getUserService();
		boolean isUserInGroup = checkUserIsInGroup(user, groupName);
		String userName = user.getUserName();
		// Catching here keeps one failing group from stopping the loops in addToGroup and
		// addUserToGroupsSplitComma.
		try {
			if (!isUserInGroup) {							
				userService.addUserToGroup(userName, groupName);
				log.debug("Dodano użytkownika "+userName+" do grupy " +groupName );
			}
			// This message is logged both after a new add and when the user was already a member.
			log.debug("Użytkownik "+userName+" znajduje się w grupie " +groupName );
		} catch (Exception ex) {
			
			log.error("Blad dodania uzytkownika  " +userName+ " do grupy "+groupName+" " +ex.getMessage(),ex);
		}
	}
	
	private static boolean checkUserIsInGroup(User user, String groupName) {
		Set<UserGroup> groups = user.getGroups();
		for (UserGroup group : groups) {
			// Matching is exact and case-sensitive, so "Faktury" and "faktury" count as different
			// groups.
			if (groupName.equals(group.getName())) {
				return true;
			}
		}
		return false;
	}
}
