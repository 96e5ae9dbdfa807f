package com.talrarex.util;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;

/**
 * The users of the program as the customer extensions ask for them: their page size, superiors,
 * real names, and a change of login.
 */
public class UsersManagement {

	public static Logger log = Logger.getLogger(UsersManagement.class);

	/**
	 * The number of rows a page shows to the user, from the user's settings.
	 */
	public static int getUserDefinedPageSize(String userName) {
		return ServiceFactory.getUserSettingsService().getUserPageSize(userName);
	}

	/**
	 * The logins of the users who hold the higher positions of the user's positions; empty when
	 * the user has none or the lookup fails.
	 */
	public static ArrayList<String> getUserSuperior(String userName) {
		ArrayList<String> superiors = new ArrayList<String>();
		try {
			List<Position> positions = FinderFactory.getPositionFinder().findByUserName(userName,
					new String[] { "higherPosition", "higherPosition.user" });
			for (Position position : positions) {
				if (position.getHigherPosition() != null && position.getHigherPosition().getUser() != null) {
					superiors.add(position.getHigherPosition().getUser().getUserName());
				}
			}
		} catch (Exception e) {
			log.warn("Błąd pobierania przełożonych użytkownika: " + userName, e);
		}
		return superiors;
	}

	/**
	 * The real name (first and last name) of each user by login; only the active users when asked.
	 */
	public static SortedMap<String, String> getAllUserIdRealNamePairs(boolean onlyActive) {
		SortedMap<String, String> pairs = new TreeMap<String, String>();
		for (User user : FinderFactory.getUserFinder().findByCriteria(DetachedCriteria.forClass(User.class), null, null, onlyActive)) {
			pairs.put(user.getUserName(), user.getFullName().trim());
		}
		return pairs;
	}

	/**
	 * Gives the user the new login; false when the old login stands nowhere, the new one is already
	 * taken, or the change fails. The user's groups, positions and settings stay with the user.
	 */
	public boolean ChangeUserLogin(String oldLogin, String newLogin, String executorLogin) {
		UserService userService = ServiceFactory.getUserService();
		try {
			User user = userService.getUser(oldLogin);
			if (user == null || userService.getUser(newLogin) != null) {
				log.warn("Nie można zmienić loginu " + oldLogin + " na " + newLogin);
				return false;
			}
			user.setUserName(newLogin);
			userService.updateUser(user);
			log.info("Użytkownik " + executorLogin + " zmienił login " + oldLogin + " na " + newLogin);
			return true;
		} catch (Exception e) {
			log.error("Błąd zmiany loginu " + oldLogin + " na " + newLogin, e);
			return false;
		}
	}
}
