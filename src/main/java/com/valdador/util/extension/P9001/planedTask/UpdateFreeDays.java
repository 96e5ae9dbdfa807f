/*
 * Copies each system user's remaining leave counts from an external HR table into UserHoliday
 * records. Creating an instance loads two snapshots: all users via UserFinder and all rows of the
 * leave query via SQLTools. Each user is matched to exactly one row by case-insensitive first and
 * last name and turned into an unsaved UserHoliday. All results are then written in one Hibernate
 * transaction, inserted or updated by user name.
 */
package com.valdador.util.extension.P9001.planedTask;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.tools.UserHoliday;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.util.extension.P9001.tools.SQLTools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class UpdateFreeDays {

	public static Logger log = Logger.getLogger(UpdateFreeDays.class);

	/**
	 * The aliases nazwisko and imie are the keys the matching reads from each row map, and the two
	 * leave columns are read under their own names.
	 */
	private static final String SELECT_QUERY_DATA_GANG = "select WAPRO_DEV.dbo.PRACOWNIK.NAZWISKO as nazwisko, "
			+ "WAPRO_DEV.dbo.PRACOWNIK.IMIE_1 as imie, "
			+ "WAPRO_DEV.dbo.PRACOWNIK.ID_FIRMY as id_firmy, "
			+ "u_do_wykorzystania, u_nz_do_wykorzystania from WAPRO_DEV.dbo.WAapi_t_kp_urlopy "
			+ " join WAPRO_DEV.dbo.PRACOWNIK "
			+ "on  WAPRO_DEV.dbo.WAapi_t_kp_urlopy.p_id =  WAPRO_DEV.dbo.PRACOWNIK.ID_Pracownika ";

	private static final String SELECT_USER_BY_USERNAME = "FROM UserHoliday as uh where uh.userName like :userNameParam";

	private static final String FIRST_NAME_VAR_NAME = "imie";
	private static final String LAST_NAME_VAR_NAME = "nazwisko";

	/**
	 * These field initializers run both queries on every construction, and later methods only read
	 * the snapshots.
	 */
	private List<User> allSystemUsers = getAllUsersInSystem();
	private List<Map<String, Object>> allGangUsers = getAllUsersFormGang();

	public static void update() {
		UpdateFreeDays updateFreeDays = new UpdateFreeDays();
		updateFreeDays.updateHolidayData();
	}

	private static List<User> getAllUsersInSystem() {
		UserFinder userFinder = FinderFactory.getUserFinder();
		return userFinder.getAll();
	}

	private static List<Map<String, Object>> getAllUsersFormGang() {
		SQLTools sqlTools = new SQLTools();
		return sqlTools.selectQuery(SELECT_QUERY_DATA_GANG);
	}

	/**
	 * Nothing is written until every user has been matched, and unmatched users are only logged.
	 */
	private void updateHolidayData() {
		List<UserHoliday> usersToUpdate = new ArrayList<>();
		for (User user : allSystemUsers) {
			UserHoliday userHoliday = getGangDataByUser(user);
			if (userHoliday == null) {
				log.debug("Nie znaleźiono użytkownika: " + user.getUserName());
				continue;
			}
			usersToUpdate.add(userHoliday);
		}
		updateOrInsertUsersHolidayData(usersToUpdate);
	}

	private UserHoliday getGangDataByUser(User user) {
		return getFromGangUserCompareFirstAndLastName(user);
	}

	/**
	 * Scans all external rows for each user. Only exactly one match yields a record, while zero or
	 * several return null, so two employees sharing a name are both skipped.
	 */
	private UserHoliday getFromGangUserCompareFirstAndLastName(User user) {
		String sUserFirstName = user.getFirstName();
		String sUserLastName = user.getLastName();
		String sUserName = user.getUserName();

		List<Map<String, Object>> results = new ArrayList<>();
		for (Map<String, Object> gangUserData : allGangUsers) {
			String sGangFirstName = (String) gangUserData.get(FIRST_NAME_VAR_NAME);
			String sGangLastName = (String) gangUserData.get(LAST_NAME_VAR_NAME);
			log.debug(sUserFirstName + " " + sGangFirstName);
			log.debug(sUserLastName + " " + sGangLastName);
			// The user's own names must be non-null, and a null external name never matches.
			if (sUserFirstName.equalsIgnoreCase(sGangFirstName) && sUserLastName.equalsIgnoreCase(sGangLastName)) {
				results.add(gangUserData);
			}
		}
		UserHoliday result = null;
		if (results.size() == 0) {
			log.debug("Nie znaleziono danych dla użytkownika: " + sUserName);
		} else if (results.size() > 1) {
			log.debug("Znaleziono więcej danych dla użytkownika: " + sUserName);
		} else {
			result = parseFromGangDataToUserHoliday(sUserName, results.get(0));
		}
		return result;
	}

	/**
	 * The record is keyed by the system user name, not the external one. Both leave columns must
	 * be non-null BigDecimal values.
	 */
	private UserHoliday parseFromGangDataToUserHoliday(String sUserName, Map<String, Object> gangUserData) {
		UserHoliday userHoliday = new UserHoliday();
		userHoliday.setUserName(sUserName);

		BigDecimal holidayDayNo = (BigDecimal) gangUserData.get("u_do_wykorzystania");
		BigDecimal holidayRequestNo = (BigDecimal) gangUserData.get("u_nz_do_wykorzystania");
		userHoliday.setDayHolidayNo(holidayDayNo.doubleValue());
		userHoliday.setDayHolidayRequestNo(holidayRequestNo.doubleValue());

		return userHoliday;
	}

	/**
	 * Any exception rolls back the whole batch and is logged but not rethrown, so the caller
	 * cannot see a failed sync. The session is closed either way.
	 */
	private void updateOrInsertUsersHolidayData(List<UserHoliday> usersToUpdate) {
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();
			transaction = session.beginTransaction();
			log.debug("usersToUpdate.size " + usersToUpdate.size());
			for (UserHoliday userHoliday : usersToUpdate) {
				updateOrInsertUserHolidayData(userHoliday, session);
			}
			transaction.commit();
		} catch (Exception ex) {
			if (transaction != null) {
				transaction.rollback();
			}
			log.error("Wykonanie zapytania nie powiodło się");
			log.error(ex.getMessage(), ex);
			return;
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}

	/**
	 * The user name is bound without wildcards. With no stored record the new object is saved;
	 * otherwise only the two counts are copied onto the loaded entity. More than one stored record
	 * makes uniqueResult throw, which rolls back the batch.
	 */
	private void updateOrInsertUserHolidayData(UserHoliday userHoliday, Session session) {
		Query query = session.createQuery(SELECT_USER_BY_USERNAME);
		log.debug("Pobieram dane urlopowe użytkownika z PlusWorkflow " + userHoliday.getUserName());
		query.setParameter("userNameParam", userHoliday.getUserName());
		UserHoliday userInSystem = (UserHoliday) query.uniqueResult();
		if (userInSystem == null) {
			session.save(userHoliday);
			log.debug("Zapisuję dane użytkownika: " + userHoliday.getUserName());
		} else {
			userInSystem.setDayHolidayNo(userHoliday.getDayHolidayNo());
			userInSystem.setDayHolidayRequestNo(userHoliday.getDayHolidayRequestNo());
			log.debug("Aktualizuję dane użytkownika: " + userHoliday.getUserName());
			session.update(userInSystem);
		}
	}
}
