package com.talrarex.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.util.GlobalParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.Logger;

public class SessionManager {

	private static final Logger log = Logger.getLogger(SessionManager.class);
	
	/**
	 * Maps a username to the ids of its sessions in registration order. A list multimap keeps
	 * duplicate ids, and the synchronized wrapper guards single calls only.
	 */
	private static Multimap<String, String> activeUserSession = Multimaps
			.synchronizedListMultimap(ArrayListMultimap.<String, String> create());

	/**
	 * Metoda wywoływana podczas tworzenia nowej sesji httpSession.
	 * Zapisuje id sesji w sesji servletContext, aby sprawdzac czy
	 * sesja jest aktualnie w uzyciu
	 */
	public static void onCreate(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		Map<String, HttpSession> activeUsers = getActiveUsers();

		activeUsers.put(session.getId(), session);

		log.info("Stworzylem sesje uzytkownika o id: ".concat(Integer
				.toString(session.getId().hashCode())));
	}

	/**
	 * Metoda wywoływana podczas usuwania sesji httpSession.
	 * Czysci z servletContext informacje o usunietej sesji.
	 * Przestaje obserwowac wylogowywanego uzytkownika.
	 */
	public static void onDestroy(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		Map<String, HttpSession> activeUsers = getActiveUsers();
		// The username link is dropped only if the session was still tracked. A second destroy of
		// the same session finds nothing and leaves the multimap alone.
		HttpSession destroyedSession = activeUsers.remove(session.getId());
		// skojarzenie usera z uuid sesji
		String username = (String) session.getAttribute("username");
		if (username != null && destroyedSession != null) {
			activeUserSession.remove(username, session.getId());
		}

		log.info("Usunąłem sesje uzytkownika o id: ".concat(Integer.toString(session.getId().hashCode())));
	}

	/**
	 * Przypisywanie obserwowanego uzytkownika do sesji. Metoda musi byc
	 * wywolana przez każde logowanie uzytkownika, aby byl on obserwowany.
	 */
	public static void registrateUser(HttpSession session) {
		String username = (String) session.getAttribute("username");
		String sessionId = session.getId();

		boolean singleSessionEnabled = SystemProperties
				.getBoolean(DefinedSystemParameter.SINGLE_SESSION);
		// With single session on, a login from a new session id closes the user's other sessions
		// first. A repeated login from an already known id closes nothing.
		if (singleSessionEnabled && activeUserSession.containsKey(username) && !activeUserSession
				.get(username).contains(sessionId)) {
			invalidateSession(username, false);
		}
		if (!activeUserSession.containsEntry(username, sessionId)) {
			activeUserSession.put(username, sessionId);
		}


		log.info("Skojarzono użytkownika z sesją: ".concat(username).concat("@")
				.concat(Integer.toString(sessionId.hashCode())));
	}

	public static void invalidateSession(ServletContext servletContext, String username) {
		if (activeUserSession.get(username) == null) {
			throw new IllegalArgumentException("Podany uzytkownik nie zostal zarejestrowany w sesji");
		}
		invalidateSession(username, false);
	}

	/**
	 * Zamyka sesje uzytkownika.
	 * 
	 * Nie rzuci bledu jezeli usuniemy sesje usera dwa razy. 
	 * 
	 */
	public static void invalidateSession(String userName, boolean force) {
		Collection<String> userSessionsList = activeUserSession.get(userName);

		if (userSessionsList == null || userSessionsList.isEmpty()) {
			return;
		}

		boolean singleSessionEnabled = SystemProperties.getBoolean(DefinedSystemParameter.SINGLE_SESSION);
		boolean isSessionsCountLimited = LicenseVerificator.shouldCheckSessionsCount();
		// Iterates over a copy, newest session first, because the loop removes entries from the
		// live collection it read.
		for(String sessionId : Lists.reverse(new ArrayList<String>(userSessionsList))) {

			HttpSession usersession = getActiveUsers().get(sessionId);
			// Without force, sessions are closed only when single session is on or the license
			// limits session count. Otherwise the call changes nothing.
			if ( usersession != null && (force || singleSessionEnabled || isSessionsCountLimited)) {
				usersession.invalidate();
				activeUserSession.remove(userName, usersession.getId());
			}
		}
	}

	/**
	 * Created lazily as a ConcurrentHashMap in the servlet context, so every caller shares the same
	 * instance.
	 */
	private static synchronized Map<String, HttpSession> getActiveUsers() {
		ServletContext servletContext = GlobalParams.getServletContext();
		Map<String, HttpSession> activeUsers = (Map<String, HttpSession>) servletContext
				.getAttribute("activeUsers");
		if(activeUsers == null) {
			activeUsers = new ConcurrentHashMap<String, HttpSession>();
			servletContext.setAttribute("activeUsers", activeUsers);
		}
		return activeUsers;
	}

	/**
	 * Metoda wywolywana w celu sprawdzenia czy uzytkownik jest zalogowany,
	 */
	public static boolean isLoggedIn(String user) {
		return activeUserSession.containsKey(user);
	}

	/**
	 * Metoda zamykajaca sesje wszystkich zalogowanych uzytkownikow
	 */
	public static void invalidateAllSessions(ServletContext servletContext) {
		getActiveUsers().forEach((key, value) -> {
			value.invalidate();
			// Removes one occurrence of this session id from whichever user holds it.
			activeUserSession.values().remove(key);
		});
	}

	public static Set<String> getLoggedUsers() {
		// Returns the live key view of the multimap, so it changes as users log in and out.
		return activeUserSession.keySet();
	}
}
