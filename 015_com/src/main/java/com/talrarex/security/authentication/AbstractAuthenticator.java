/*
 * Runs one login attempt as a fixed sequence that subclasses change only through canAuthenticate
 * and the candidate filter. authenticate checks the shape of the name and password, asks the
 * subclass, falls back to the configured universal password, then looks up the matching User,
 * stores it in the HTTP session and calls the interceptor's afterLogin hook. The shared principal
 * is rewritten along the way: its name is joined with the domain and its authentication method is
 * set. The cached user is searched for again whenever the name it was found for changes. Any
 * exception ends the attempt as a failed login.
 */
package com.talrarex.security.authentication;

import com.talrarex.i18n.AbstractI18N;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor.LoginType;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Klasa abstrakcyjna reprezentująca uwierzytelnianie. Zawiera wszelkie niezbędne parametry umożliwiające logowanie do systemu.
 *
 */
public abstract class AbstractAuthenticator implements Authenticator {

	private static final Logger log = LoggerFactory.getLogger(AbstractAuthenticator.class);
	private static final String SESSION_USER_KEY = "user";
	private static final String SESSION_LOGIN_KEY = "username";
	private static final String SESSION_DOMAIN_KEY = "domain";
	private static final String SESSION_USERNAME_KEY = "originalusername";
	/**
	 * A universal password setting equal to this value, in any letter case, turns the
	 * universal-password fallback off.
	 */
	private static final String UNIVERSAL_PASSWORD_DISABLED = "DISABLED";
	protected final AuthenticationInterceptor interceptor;
	protected final WorkflowPrincipal principal;
	/**
	 * Nazwa użytkownika bez domeny (domain/username).
	 */
	protected final String username;
	/**
	 * True for any domain id other than "plusworkflow"; in that case names are looked up and
	 * stored in the domain/username form.
	 */
	protected boolean domainLogin;
	protected final HttpSession session;
	protected final LoginType loginType;
	/**
	 * Read once at construction from CASE_SENSITIVE_LOGIN; when false, the database lookup ignores
	 * letter case.
	 */
	protected boolean caseSensitive;

	/**
	 * Result cached by getUser, reused only while its name still equals the principal's current
	 * name.
	 */
	private User user;

	/**
	 * Keeps the name as typed in username before any subclass rewrites the principal, so the
	 * universal-password path and the session can still use the original.
	 */
	public AbstractAuthenticator(WorkflowPrincipal principal, HttpSession session, LoginType loginType) {
		this.username = principal.getUsername();
		this.principal = principal;
		this.session = session;
		this.loginType = loginType;
		this.domainLogin = !principal.getDomainId().equals("plusworkflow");
		this.caseSensitive = SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN);
		// Records the requested login type on the principal; authenticate may later replace it
		// with UNIVERSAL_PASSWORD.
		this.principal.setAuthenticationMethod(loginType);
		this.interceptor = AuthenticationInterceptor.getInterceptor();
	}

	/**
	 * Funkcja sprawdzająca, czy użytkownik może się zalogować do systemu.
	 *
	 * @return true jeśli tak, false w przeciwnym wypadku.
	 */
	protected abstract boolean canAuthenticate();

	public final boolean authenticate() {
		try {
			// Clears any user cached by an earlier call so that this attempt starts with a fresh
			// lookup.
			user = null;
			boolean valid = false;
			log.debug("Uwierzytelnianie użytkownika: " + principal.getUsername() + " w systemie poprzez: " + loginType);
			if (validUserName() && validPassword()) {
				if (canAuthenticate()) {
					valid = true;
				}
				// The universal password is tried only after the subclass refused. The name is
				// rebuilt from the typed username, so for a domain login a typed "jan" in domain
				// "corp" becomes "corp/jan".
				if (!valid && isUniversalPassword()) {
					principal.setUsername(getLoginJoinedWithDomain(username));
					// Drops any user a subclass cached, so getUser searches again under the
					// rewritten name.
					user = null;
					principal.setAuthenticationMethod(LoginType.UNIVERSAL_PASSWORD);
					// The admin account can never log in this way.
					if (canLogInWithUniversalPassword()) {
						valid = true;
					}
				}
			}
			if (valid) {
				// Called without custom filters, so a subclass's filter does not run here. A user
				// cached by canAuthenticate is reused if the name still matches.
				User user = getUser(false);
				if (userExists(user)) {
					// Adopts the stored spelling of the name; for example, a typed "JAN" found as
					// "jan" by a case-insensitive lookup becomes "jan".
					principal.setUsername(user.getUserName());
					log.info("Uwierzytelniono użytkownika " + principal.getUsername() + " w systemie.");
					registrateUserInSession(user);
					log.debug("Wywoływanie interceptora po udanym logowaniu do systemu");
					interceptor.afterLogin(principal, loginType);
					return true;
				}
			}
			log.info("Uwierzytelnianie użytkownika " + principal.getUsername() + " w systemie nie powiodło się");
			return false;
		} catch (Exception e) {	
			log.error("Can not authenticate user " + principal.getUsername());
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Rejestruje użytkownika w sesji HTTP. Wykorzystywane przy logowaniu do systemu.
	 *
	 * @param user
	 */
	private void registrateUserInSession(User user) {
		// With no session the login still succeeds, but nothing is stored.
		if (session != null) {
			session.setAttribute(SESSION_USER_KEY, user);
			session.setAttribute(SESSION_LOGIN_KEY, principal.getUsername());
			// Stores the name as typed, before domain joining or lower-casing.
			session.setAttribute(SESSION_USERNAME_KEY, username);
			session.setAttribute(SESSION_DOMAIN_KEY, principal.getDomainId());
			SessionManager.registrateUser(session);
			AbstractI18N.removeSessionLocale(session);
		}
	}

	/**
	 * Zwraca identyfikator użytkownika połączony z domeną (domain/username) dla obecnego logowania.
	 *
	 * @return identyfikator użytkownika połączony z domeną (domain/username).
	 */
	protected String getLoginJoinedWithDomain(String username) {
		// A null argument means the principal's current name. The domain prefix is added
		// unconditionally, so the input must be the plain name.
		username = (username == null) ? principal.getUsername() : username;
		if (domainLogin) {
			username = principal.getDomainName() + "/" + username;
		}
		return username;
	}

	protected String getLoginJoinedWithDomain() {
		return getLoginJoinedWithDomain(null);
	}

	/**
	 * Sprawdza, czy nazwa użytkownika której chcemy się zalogować jest poprawna.
	 *
	 * @return true jeśli tak, false w przeciwnym wypadku.
	 */
	private boolean validUserName() {
		// A slash would let a typed name pose as an already joined domain/username, so it is
		// rejected before any subclass runs.
		if (principal.getUsername().contains("/")) {
			log.warn("Nazwa logowania nie może zawierać znaku '/' - prawdopodobna próba zalogowania się na użytkownika domenowego bez autoryzacji w LDAP.");
			return false;
		}
		return true;
	}

	/**
	 * Sprawdza, czy hasło użytkownika którym chcemy się zalogować jest poprawne.
	 *
	 * @return true jeśli tak, false w przeciwnym wypadku.
	 */
	private boolean validPassword() {
		// SSO carries no password, so the blank-password check is skipped for it.
		if (loginType == LoginType.SSO) {
			return true;
		}

		if (StringUtils.isBlank(principal.getPassword())) {
			log.warn("Nie jest możliwe zalogowanie się z pustym hasłem.");
			return false;
		}

		return true;
	}

	protected User getUser(boolean useCustomFilters) {
		// Searches again when nothing is cached or when the principal's name was rewritten since
		// the last lookup.
		if (user == null || !user.getUserName().equals(principal.getUsername())) {
			user = bestUserMatch(findPotentialUsers(principal.getUsername()), useCustomFilters);
		}
		return user;
	}

	private List<User> findPotentialUsers(String userName) {
		DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
		SimpleExpression loginRestriction = Restrictions.eq("userName", userName);
		// A case-insensitive match makes both "Jan" and "jan" candidates; bestUserMatch then
		// chooses among them.
		if (!caseSensitive) {
			loginRestriction = loginRestriction.ignoreCase();
		}
		criteria.add(loginRestriction);
		return FinderFactory.getUserFinder().findByCriteria(criteria);
	}

	private User bestUserMatch(List<User> users, boolean useCustomFilters) {
		if (useCustomFilters) {
			users = customFilterPotentialUsers(users);
		}
		// Also covers the case where the custom filter removed every candidate.
		if (CollectionUtils.isEmpty(users)) {
			return null;
		}
		if (domainLogin) {
			// Keeps only users whose name part before the first "/" equals the domain name, for
			// example "corp/jan" for domain "corp".
			users = users.stream().filter(user -> StringUtils.equals(user.getUserName().split("/")[0], principal.getDomainName()))
					.collect(Collectors.toList());
			if (CollectionUtils.isEmpty(users)) {
				return null;
			}
		}
		// Order of preference: an active user with the exact-case name, then any active user, then
		// the first candidate even if inactive, which userExists later rejects.
		Optional<User> exactMatchUser = users.stream()
				.filter(user -> StringUtils.equals(user.getUserName(), principal.getUsername()) && user.isActive()).findFirst();
		if (exactMatchUser.isPresent()) {
			return exactMatchUser.get();
		}
		Optional<User> activeUser = users.stream().filter(user -> user.isActive()).findFirst();
		return activeUser.isPresent() ? activeUser.get() : users.get(0);
	}

	/**
	 * Hook for subclasses to narrow the candidates before selection; applied only when getUser is
	 * called with true.
	 */
	protected List<User> customFilterPotentialUsers(List<User> users) {
		return users;
	}

	/**
	 * Sprawdza czy użytkownik istnieje.
	 *
	 * @param user
	 * @return true jeśli tak, false
	 */
	private boolean userExists(User user) {
		boolean userExists = (user != null);
		// Re-reads the setting rather than using the caseSensitive field. With case-sensitive
		// login, the found name must equal the principal's name exactly.
		if (userExists && SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN)
				&& !user.getUserName().equals(principal.getUsername())) {
			userExists = false;
		}
		if (!userExists) {
			log.debug("User {} does not exist.", principal.getUsername());
			return false;
		}
		return userIsActive(user);
	}

	/**
	 * Sprawdza, czy użytkownik jest aktywny. (Można zalogować się tylko na aktywnych użytkowników).
	 *
	 * @param user
	 * @return true jeśli tak, false w przeciwnym wypadku.
	 */
	private boolean userIsActive(User user) {
		// A null active flag counts as inactive.
		boolean isActive = (user.isActive() == null) ? false : user.isActive();
		if (!isActive) {
			log.debug("User " + user.getUserName() + " is inactive.");
		}
		return isActive;
	}

	private boolean isUniversalPassword() {
		// The typed password must equal the configured value exactly, including case, unless that
		// value is the disable marker.
		String universalPassword = SystemProperties.getPassword(DefinedSystemParameter.UNIVERSAL_PASSWORD);
		if (UNIVERSAL_PASSWORD_DISABLED.equalsIgnoreCase(universalPassword)) {
			return false;
		}
		return principal.getPassword().equals(universalPassword);
	}

	private boolean canLogInWithUniversalPassword() {
		// Checks both the typed name and the current principal name, because the principal may
		// hold the domain-joined form.
		return !"admin".equalsIgnoreCase(username) && !"admin".equalsIgnoreCase(principal.getUsername());
	}

}
